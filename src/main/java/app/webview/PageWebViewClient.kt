/*
 * Runs the fragment's loading lifecycle and routes its links. onPageStarted shows the progress bar
 * and sets loading, with a one-second fallback that clears it. onPageFinished works only on
 * weddingwire.com and weddingpro.com pages: it clears history when flagged and, after half a
 * second, ends loading and reports content ready. shouldOverrideUrlLoading sends own-domain links
 * to the activity, other http(s) hosts to ExternalActivity and unparseable schemes to deep-link
 * handling. Requests under the server font path are answered with the fragment's local fonts.
 */
package app.webview

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log
import android.view.animation.AlphaAnimation
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.data.session.SessionStore
import app.utils.ExternalUrls
import app.utils.LeadState
import app.utils.LeadUrls
import java.net.MalformedURLException
import java.net.URL
import java.util.TimerTask
import net.bodas.empresas.MainApplication
import net.bodas.empresas.helpers.ObservableWebView
import net.bodas.empresas.screens.main.MainActivity
import net.bodas.empresas.views.activities.ExternalActivity

class PageWebViewClient(
    val webView: ObservableWebView,
    val fragment: WebViewFragment
) : WebViewClient() {

    override fun onPageFinished(view: WebView, urlString: String) {
        super.onPageFinished(view, urlString)

        fragment.liveValue.value.check(SessionStore.isLoggedIn()) {
            val mainActivity = fragment.activity as? MainActivity
            if (mainActivity != null) {
                val prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity)
                val domainName = prefs.getString("App\$DomainWeb", "www") + ".weddingwire.com"
                val logoutUrl = "https://$domainName/vendors/logout"
                mainActivity.openUrl(logoutUrl)
            }
        }

        fragment.listener?.onPageFinished(urlString)

        if (fragment.isActive()) {
            try {
                val url = URL(urlString)
                val host = url.host
                // The literals match case-insensitively, so the host tests decide the result. A
                // failure in the nested parse counts as no match.
                if (isDomainHost(host, "weddingwire.com") || (try {
                            "uS".equals("US", ignoreCase = true) && isDomainHost(URL(urlString).host, "weddingpro.com")
                        } catch (e: Throwable) { false }
                            )) {
                    // Resetting the flag limits the history clear to one finished load.
                    if (fragment.shouldClearHistory) {
                        webView.clearHistory()
                        fragment.shouldClearHistory = false
                    }

                    fragment.onPageLoaded(urlString)

                    // TimerTask runs on the timer's thread, so UI calls are posted to the UI
                    // thread. Nothing runs if the fragment has no activity by then.
                    val nTask = object : TimerTask() {
                        override fun run() {
                            fragment.activity?.runOnUiThread(object : Runnable {
                                override fun run() {
                                    fragment.setLoading(false)
                                    fragment.onLoadCompleted()
                                    fragment.listener?.onContentReady(null)
                                }
                            })
                        }
                    }
                    fragment.timer.schedule(nTask, 500)
                }
            } catch (e: MalformedURLException) {
                // Do nothing
            }
        }
    }

    override fun onPageStarted(view: WebView, urlString: String, favicon: Bitmap?) {
        super.onPageStarted(view, urlString, favicon)

        fragment.listener?.onPageStarted(view, urlString, favicon)

        // The listener is dereferenced with !!, so it must be set before any page starts. On tab 0
        // the navigation bar refreshes only for logged-in sessions.
        if (fragment.listener!!.currentTab() == 0) {
            val activity = fragment.activity
            if (activity is MainActivity) {
                val navBar = activity.navigationBar
                if (navBar != null) {
                    if (SessionStore.isLoggedIn()) {
                        navBar.refresh()
                    }
                }
            }
        }

        val currentTab = fragment.listener!!.currentTab()
        var idSolicitud = ""
        // getQueryParameter throws for opaque URIs such as mailto: links. The catch leaves the id
        // empty, which skips the lead check.
        try {
            val url = Uri.parse(urlString)
            idSolicitud = url.getQueryParameter("id_solicitud") ?: ""
        } catch (e: Exception) {
        }
        // Example: on tab 2, a lead-path URL with id_solicitud=42 clears the pending new-lead
        // flag. Without the id, the flag is left set.
        if (currentTab == 2 && urlString.length > 0) {
            if (urlString.contains(LeadUrls.leadPath) && idSolicitud.length > 0) {
                Log.d("RELOAD_TAB_MANAGER",
                    "manageOnPageStarted -> Loading new Lead page: $idSolicitud. mHasNewLead = false")
                LeadState.hasNewLead = false
            }
        }

        if (fragment.isActive()) {
            fragment.updateProgress(0)

            // A bar left at 100 by the last load is reset so the fade-in starts empty. fillAfter
            // keeps it fully visible once the 500 ms fade ends.
            if (fragment.actionBarView.progressBar.progress == 100) {
                fragment.actionBarView.progressBar.progress = 0
            }

            val alphaAnimation = AlphaAnimation(0.0f, 1.0f)
            alphaAnimation.duration = 500
            alphaAnimation.fillAfter = true
            fragment.actionBarView.progressBar.startAnimation(alphaAnimation)

            fragment.setLoading(true)

            // TIMER
            val nTask = object : TimerTask() {
                override fun run() {
                    fragment.activity?.runOnUiThread(object : Runnable {
                        override fun run() {
                            fragment.setLoading(false)
                        }
                    })
                }
            }
            // Loading is cleared after one second even if the page has not finished, so
            // setLoading(false) may also run again from onPageFinished.
            fragment.timer.schedule(nTask, 1000)
        }

        try {
            if (fragment.needsActivityUpdate) {
                val mainActivity = fragment.activity as? MainActivity
                mainActivity?.updateState(false)
                fragment.needsActivityUpdate = false
            }
        } catch (e: MalformedURLException) {
            // Do nothing
        }
    }

    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        super.onReceivedError(view, errorCode, description, failingUrl)

        // Only these four connection codes show the error, and only while the fragment is
        // attached.
        when (errorCode) {
            ERROR_CONNECT, ERROR_HOST_LOOKUP, ERROR_TIMEOUT, ERROR_PROXY_AUTHENTICATION -> if (fragment.isAdded) {
                fragment.showConnectionError(failingUrl)
            }
        }
    }

    override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
        return if (url.contains("/mobile/assets/fonts/")) {
            Log.d("LauncherVendorsAndroid", url)

            val URL_FONT_PATTERN = "/mobile/assets/fonts/"
            var relativeUrl = url.substring(url.indexOf(URL_FONT_PATTERN))
            val SERVER_FONT_PATTERN = "/mobile/assets/fonts/"
            val APP_FONT_PATTERN = "fonts/"
            relativeUrl = relativeUrl.replace(SERVER_FONT_PATTERN, APP_FONT_PATTERN)
            fragment.getFontResponse(relativeUrl)
        } else {
            super.shouldInterceptRequest(view, url)
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView, urlString: String): Boolean {
        Log.d("PageWebViewClient", "ShouldOverride: $urlString")

        fragment.listener?.onUrlOverride(urlString)

        val mainActivity = fragment.activity as? MainActivity
        if (mainActivity != null) {
            val context: Context = MainApplication.appContext()
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val activeNetwork = cm?.activeNetworkInfo
            val isConnected = cm != null && activeNetwork != null && activeNetwork.isAvailable
                    && activeNetwork.isConnected

            if (isConnected) {
                try {
                    val url = URL(urlString)
                    if (url.protocol == "http" || url.protocol == "https") {
                        // For own-domain links, the activity's result becomes the return value, so
                        // the activity decides whether the WebView loads them.
                        if (isDomainHost(url.host, "weddingwire.com") ||
                            (try {"uS".equals("US", ignoreCase = true)
                                && isDomainHost(URL(urlString).host, "weddingpro.com")} catch(e: Throwable) {false} ) ) {
                            return mainActivity.handleInternalUrl(url)
                        } else if (url.host.contains("app.appsflyer.com")) {
                            val uri = Uri.parse(urlString)
                            mainActivity.handleDeepLink(uri, false)
                        } else if (!isDomainHost(url.host, "weddingwire.com") && !(try {"uS".equals(
                                "US",
                                ignoreCase = true
                            )
                                    && isDomainHost(URL(urlString).host, "weddingpro.com")} catch (e: Throwable) {false} )
                        ) {
                            val intent = Intent(mainActivity, ExternalActivity::class.java)
                            intent.putExtra("ExternalActivity\$Url", urlString)
                            mainActivity.startActivity(intent)
                            view.stopLoading()
                            return true
                        }
                    }
                } catch (e: MalformedURLException) {
                    val uri = Uri.parse(if (urlString.startsWith("external-bodas://")) urlString.replace(
                        "external-bodas://",
                        "http://"
                    ) else urlString)

                    mainActivity.handleDeepLink(uri, false)
                    return true
                }
            } else {
                // Offline, the error shows, but control still reaches the popup check and returns
                // false.
                fragment.showConnectionError(urlString)
            }

            var isPopupUrl = false

            // Popups match by suffix. A URL ending in any popupUrls entry is deep-linked while the
            // WebView still loads it.
            for (popupUrl in ExternalUrls.popupUrls) {
                if (urlString.endsWith(popupUrl)) {
                    isPopupUrl = true
                    break
                }
            }

            if (isPopupUrl) {
                val uri = Uri.parse(urlString)
                mainActivity.handleDeepLink(uri, false)
            }

            return false
        } else return false
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest
    ): WebResourceResponse? {
        // Only the path is used, so no query string reaches the font lookup. A null path falls to
        // the default handling.
        return if (request.url.path?.contains("/mobile/assets/fonts/") == true) {
            Log.d("LauncherVendorsAndroid", request.url.toString())

            var relativeUrl = request.url.path!!
            val SERVER_FONT_PATTERN = "/mobile/assets/fonts/"
            val APP_FONT_PATTERN = "fonts/"
            relativeUrl = relativeUrl.replace(SERVER_FONT_PATTERN, APP_FONT_PATTERN)
            fragment.getFontResponse(relativeUrl)
        } else {
            super.shouldInterceptRequest(view, request)
        }
    }

    /**
     * Matches the domain or any subdomain; the leading dot stops myweddingwire.com from matching.
     */
    private fun isDomainHost(host: String?, domain: String): Boolean {
        if (host == null) return false
        return host.equals(domain, ignoreCase = true) || host.endsWith(".$domain", ignoreCase = true)
    }
}
