/*
 * Checks where links and tab clicks lead: which links stay in the WebView, which switch tab, which
 * go to the system or to ExternalActivity, and how the leads tab follows new leads. Links go
 * straight to the installed client's shouldOverrideUrlLoading and page starts to its
 * onPageStarted, with no real loading.
 */
package app.webview

import android.net.ConnectivityManager
import android.webkit.WebView
import app.utils.LeadState
import net.bodas.empresas.views.activities.ExternalActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class LinksAndTabsTest {
    private val activity = startApp()
    /**
     * The third button, the leads tab, since buttons are added in paths order.
     */
    private val leadsTab = activity.navigationBar.getChildAt(2)

    /**
     * By the WebViewClient contract true means the client handled the link and false lets the
     * WebView load it.
     */
    private fun open(url: String) = activity.client.shouldOverrideUrlLoading(activity.webView, url)

    private fun start(url: String) = activity.client.onPageStarted(activity.webView, url, null)

    @Test
    fun launcherOpensHomeOnTheDomainOfThePreferences() {
        assertEquals(HOME, activity.webView.url)
        assertTrue(shadowOf(activity.webView).webChromeClient is PageChromeClient)
        // The subdomain is read whenever a page URL is built, so a new launch opens home on es.
        prefs().edit().putString("App\$DomainWeb", "es").commit()
        assertEquals("https://es.$HOST/vendors/home", startApp().webView.url)
    }

    @Test
    fun internalLinksStayInTheirTabOrSwitchTab() {
        // A link within the current tab returns false and stays in the WebView.
        assertFalse(open("$HOME/edit"))
        // The second host with a reviews path still counts as internal: it moves to tab 1 and
        // loads through openUrl.
        assertTrue(open("https://www.weddingpro.com/vendors/reviews?p=2"))
        assertEquals(1, activity.currentTab())
        assertEquals("https://www.weddingpro.com/vendors/reviews?p=2", activity.webView.url)
    }

    @Test
    fun trackingLinksPopupsAndUnparsableUrlsGoToTheSystem() {
        // The tracking host returns false yet is also handed to the system with ACTION_VIEW.
        assertFalse(open("https://app.appsflyer.com/x"))
        assertEquals("https://app.appsflyer.com/x", activity.viewed())
        // The same happens for a PDF link, matched by its suffix.
        assertFalse(open("ftp://example.com/a.pdf"))
        assertEquals("ftp://example.com/a.pdf", activity.viewed())
        // The custom scheme is rewritten to http with the same host and path before going to the
        // system.
        assertTrue(open("external-bodas://www.$HOST/a"))
        assertEquals("http://www.$HOST/a", activity.viewed())
        assertTrue(open("tel:1"))
        assertEquals("tel:1", activity.viewed())
    }

    @Test
    fun otherHostsOpenInExternalActivity() {
        // A host outside the site starts ExternalActivity, and building it from that intent shows
        // the intent carries the URL.
        assertTrue(open("https://example.com/a"))
        val intent = shadowOf(activity).nextStartedActivity
        val external = Robolectric.buildActivity(ExternalActivity::class.java, intent).setup().get()
        assertEquals("https://example.com/a", (shadowOf(external).contentView as WebView).url)
    }

    @Test
    fun linkWithoutNetworkShowsConnectionError() {
        val app = RuntimeEnvironment.getApplication()
        // With no active network even an internal link shows the connection error dialog.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        open("$HOME/edit")
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun tabsOpenTheirPagesAndTrackNewLeads() {
        // The first start uses up the update openUrl requested at launch.
        start(HOME)
        LeadState.hasNewLead = true
        start(HOME)
        // Logged out, a page start leaves the lead marker off even with a new lead.
        assertFalse(leadsTab.isActivated)
        logIn(true)
        start(HOME)
        assertTrue(leadsTab.isActivated)
        // The click selects tab 2, refreshes the bar and opens the leads page.
        leadsTab.performClick()
        assertEquals(2, activity.currentTab())
        assertTrue(leadsTab.isSelected)
        assertEquals("https://www.$HOST/vendors/leads", activity.webView.url)
        start("https://www.$HOST/vendors/leads")
        // Opening the leads list keeps the flag; only a leads link with id_solicitud clears it.
        assertTrue(LeadState.hasNewLead)
        start("https://www.$HOST/vendors/leads?id_solicitud=7")
        assertFalse(LeadState.hasNewLead)
    }
}
