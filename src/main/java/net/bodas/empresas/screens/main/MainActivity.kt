/*
 * Runs the single screen: it finds the WebView fragment and navigation bar, becomes the fragment's
 * listener and loads the home tab's page. Tab clicks and links into another tab's section both go
 * through openUrl, which marks the next load as a new root before starting it. Page URLs take
 * their subdomain from the default preferences on every build, so a changed preference affects
 * every page opened afterwards.
 */
package net.bodas.empresas.screens.main

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.webkit.WebView
import app.webview.WebViewFragment
import com.weddingwire.business.R
import java.net.URL

class MainActivity : Activity(), WebViewFragment.Listener {

    lateinit var navigationBar: NavigationBar
    private lateinit var fragment: WebViewFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The fragment is declared in activity_main, so it exists once setContentView returns; the
        // cast fails if that id holds another type.
        fragment = fragmentManager.findFragmentById(R.id.webViewFragment) as WebViewFragment
        fragment.listener = this
        navigationBar = requireViewById(R.id.navigationBar)
        // NavigationBar has already selected and refreshed the clicked tab before this runs, so
        // only the page load is left.
        navigationBar.onTabClick = { openUrl(pageUrl(NavigationBar.paths[it])) }
        navigationBar.refresh()
        // selectedTab already starts at 0, so launch needs no select call.
        openUrl(pageUrl(NavigationBar.paths[0]))
    }

    /**
     * A page of the site, built as PageWebViewClient builds the logout URL.
     */
    private fun pageUrl(path: String): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        return "https://" + prefs.getString("App\$DomainWeb", "www") + ".weddingwire.com" + path
    }

    /**
     * Opens url as a new root page.
     */
    fun openUrl(url: String) {
        // Both flags are set before loadUrl so the clients see them on this load's first events.
        fragment.shouldClearHistory = true
        fragment.needsActivityUpdate = true
        fragment.binding?.webView?.loadUrl(url)
    }

    fun updateState(animated: Boolean) {
        // Redraws the tab markers from selectedTab and LeadState.hasNewLead.
        navigationBar.refresh()
    }

    /**
     * A URL in another tab's section selects and opens that tab; any other URL is left to the WebView.
     */
    fun handleInternalUrl(url: URL): Boolean {
        // The first path that prefixes the link's path wins, e.g. /vendors/reviews?p=2 gives index
        // 1; URL.path excludes the query and the host is not checked, so any host with a matching
        // path counts.
        val tab = NavigationBar.paths.indexOfFirst { url.path.startsWith(it) }
        // No match, or a link inside the current tab, returns false without loading anything here.
        if (tab < 0 || tab == currentTab()) return false
        // Selecting before openUrl lets the bar show the new tab while the page loads.
        navigationBar.select(tab)
        openUrl(url.toString())
        return true
    }

    fun handleDeepLink(uri: Uri, fromPush: Boolean) {
        // Hands the uri to whatever the system resolves for ACTION_VIEW.
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    override fun setTitle(title: String) {
        super.setTitle(title)
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        Log.d("MainActivity", "Page started: $url")
    }

    override fun onPageFinished(url: String) {
        Log.d("MainActivity", "Page finished: $url")
    }

    override fun onUrlOverride(url: String) {
        Log.d("MainActivity", "Link: $url")
    }

    override fun onContentReady(content: Any?) {
        // Marks the launch as fully drawn for startup timing; tests show this called only after a
        // site page finishes.
        reportFullyDrawn()
    }

    /**
     * Reads the bar's selection, so it follows both clicks and handleInternalUrl.
     */
    override fun currentTab() = navigationBar.selectedTab
}
