/*
 * Mirrors loading progress and page titles into the hosting fragment and its listener. Progress
 * reaches the fragment only while it reports itself active. On weddingpro.com login pages the
 * title is replaced by a localized login label.
 */
package app.webview

import android.webkit.WebChromeClient
import android.webkit.WebView
import com.weddingwire.business.R
import net.bodas.empresas.helpers.ObservableWebView
import java.net.URL

class PageChromeClient(
    val webView: ObservableWebView,
    val fragment: WebViewFragment
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        super.onProgressChanged(view, newProgress)

        if (fragment.isActive()) {
            fragment.updateProgress(newProgress)
        }
    }

    override fun onReceivedTitle(view: WebView, title: String) {
        super.onReceivedTitle(view, title)

        // Stays false on any parsing failure, so an empty or bad URL keeps the page's own title.
        var isLoginUrl = false

        // The URL comes from the fragment's bound web view, not the view argument.
        val url = fragment.binding?.webView?.url.orEmpty()

        try {
            val currentUrl = URL(url)
            if ((try {
                    "uS".equals(
                        "US",
                        ignoreCase = true
                    ) && isDomainHost(URL(url).host, "weddingpro.com")
                } catch (e: Throwable) {
                    false
                })
            ) {
                if (currentUrl.path.contains("login")) {
                    isLoginUrl = true
                }
            }
        } catch (e: Throwable) {

        }

        if (isLoginUrl) {
            fragment.listener?.setTitle(webView.resources.getString(R.string.button_title_login))
        } else {
            fragment.listener?.setTitle(title)
        }
    }

    /**
     * Matches the domain or any subdomain; the leading dot stops notweddingpro.com from matching.
     */
    private fun isDomainHost(host: String?, domain: String): Boolean {
        if (host == null) return false
        return host.equals(domain, ignoreCase = true) || host.endsWith(".$domain", ignoreCase = true)
    }
}
