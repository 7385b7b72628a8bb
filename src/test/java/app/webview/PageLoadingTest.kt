/*
 * Checks what the installed web and chrome clients do to the fragment's views and the activity as
 * pages load: progress, spinner, title, history clearing, logout after a session ends, error
 * dialogs and font assets. Each test works on a freshly launched app and calls the client
 * callbacks directly.
 */
package app.webview

import android.content.DialogInterface
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import app.utils.LeadState
import com.weddingwire.business.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class PageLoadingTest {
    private val activity = startApp()
    private val webView = activity.webView
    private val client = activity.client
    private val chrome = shadowOf(webView).webChromeClient
    private val fragment = activity.fragmentManager.findFragmentById(R.id.webViewFragment) as WebViewFragment
    private val bar = fragment.actionBarView.progressBar
    private val spinner = activity.requireViewById<View>(R.id.spinner)

    /**
     * AlphaAnimation has no getter for its target, so reflection reads it: 1 means fading in, 0
     * fading out.
     */
    private fun barFadesTo() = ReflectionHelpers.getField<Float>(bar.animation, "mToAlpha")

    // The clients read only the request's URL.
    private fun font(path: String) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java))
        { _, _, _ -> Uri.parse("https://www.$HOST/mobile/assets/fonts/$path") } as WebResourceRequest

    @Test
    fun progressFollowsTheChromeAndEachPageStart() {
        // The chrome client copies progress to the bar unchanged.
        chrome.onProgressChanged(webView, 42)
        assertEquals(42, bar.progress)
        // Preset to 100 so that the reset to 0 on page start shows.
        bar.progress = 100
        client.onPageStarted(webView, HOME, null)
        assertEquals(0, bar.progress)
        // A page start fades the bar back in and shows the spinner.
        assertEquals(1f, barFadesTo())
        assertEquals(View.VISIBLE, spinner.visibility)
        // Roughly a second after the start, the fragment's timer hides the spinner again.
        waitFor(1000)
        assertEquals(View.GONE, spinner.visibility)
    }

    @Test
    fun titleIsThePagesUnlessALoginPageOfTheSecondHost() {
        // The title depends on the WebView's current URL, so each case loads a URL first.
        webView.loadUrl("https://www.$HOST/users/login")
        chrome.onReceivedTitle(webView, "Sign in")
        assertEquals("Sign in", activity.title)
        // On the second host's login-form page the received title gives way to a fixed Log in.
        webView.loadUrl("https://www.weddingpro.com/users/login-form")
        chrome.onReceivedTitle(webView, "Sign in")
        assertEquals("Log in", activity.title)
    }

    @Test
    fun finishedSitePageClearsHistoryOnceThenCompletes() {
        val heard = mutableListOf<String>()
        // Delegating to activity keeps the other callbacks real while these two record their calls
        // in order.
        fragment.listener = object : WebViewFragment.Listener by activity {
            override fun onPageFinished(url: String) { heard += url }
            override fun onContentReady(content: Any?) { heard += "ready"; activity.onContentReady(content) }
        }
        // The spinner is turned on by hand so the finish can be seen hiding it.
        fragment.setLoading(true)
        // The first finish after launch's openUrl clears history and resets the flag.
        client.onPageFinished(webView, HOME)
        assertTrue(shadowOf(webView).wasClearHistoryCalled())
        assertFalse(fragment.shouldClearHistory)
        assertEquals(100, bar.progress)
        waitFor(500)
        assertEquals(View.GONE, spinner.visibility)
        // After completion onLoadCompleted fades the bar out.
        assertEquals(0f, barFadesTo())
        // A page on another host reaches the listener but does not count as content ready.
        client.onPageFinished(webView, "https://example.com/")
        assertEquals(listOf(HOME, "ready", "https://example.com/"), heard)
    }

    @Test
    fun endedSessionOpensLogoutOnce() {
        // Logged in at the first finish and logged out at the second, so SessionCheck fires and
        // the site's logout page loads; the third finish sees logged out twice and loads nothing.
        logIn(true)
        client.onPageFinished(webView, HOME)
        logIn(false)
        client.onPageFinished(webView, HOME)
        assertEquals("https://www.$HOST/vendors/logout", webView.url)
        webView.loadUrl(HOME)
        client.onPageFinished(webView, HOME)
        assertEquals(HOME, webView.url)
    }

    @Test
    fun firstPageStartAfterOpenUrlUpdatesTheActivityOnce() {
        val leadsTab = activity.navigationBar.getChildAt(2)
        LeadState.hasNewLead = true
        // Launch left an update pending, so this first start refreshes the bar and lights the
        // marker; the next start does not refresh, leaving it lit despite the cleared flag.
        client.onPageStarted(webView, HOME, null)
        assertTrue(leadsTab.isActivated)
        LeadState.hasNewLead = false
        client.onPageStarted(webView, HOME, null)
        assertTrue(leadsTab.isActivated)
    }

    @Test
    fun connectionErrorsOfferRetry() {
        // Code -1 shows no dialog, while code -2 offers a retry that reloads the failing URL
        // rather than the page opened at launch.
        client.onReceivedError(webView, -1, "", HOME)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        client.onReceivedError(webView, -2, "", "$HOME/edit")
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("$HOME/edit", webView.url)
    }

    @Test
    fun fontsComeFromAssets() {
        val url = "https://www.$HOST/mobile/assets/fonts/DejaVuSansMono.ttf"
        // A plain URL string maps to the asset of the same name, with its mime type from the
        // extension.
        assertEquals("font/ttf", client.shouldInterceptRequest(webView, url)!!.mimeType)
        // The query string is ignored when finding the asset.
        assertTrue(client.shouldInterceptRequest(webView, font("DejaVuSansMono.ttf?v=2"))!!.data.read() >= 0)
        // A missing asset gives null, leaving the fetch to the WebView.
        assertNull(client.shouldInterceptRequest(webView, font("none.woff")))
    }
}
