/*
 * Hosts the app's single WebView with a progress bar and spinner, and gives its web and chrome
 * clients the hooks they drive as pages load. onCreateView builds the views and hands this
 * fragment to both clients, which update progress, spinner, dialogs and font responses here and
 * report page events to the Listener that the activity sets. The activity sets shouldClearHistory
 * and needsActivityUpdate before each root load, and the tests show the clients consuming them on
 * that load's first events. binding exists only between onCreateView and onDestroyView, so view
 * access through it is null-safe.
 */
package app.webview

import android.app.AlertDialog
import android.app.Fragment
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.ProgressBar
import com.weddingwire.business.R
import net.bodas.empresas.MainApplication
import net.bodas.empresas.helpers.ObservableWebView
import java.io.IOException
import java.util.Timer

class WebViewFragment : Fragment() {

    /**
     * Reached through listener, which MainActivity sets to itself in its onCreate.
     */
    interface Listener {
        fun setTitle(title: String)
        fun onPageStarted(view: WebView, url: String, favicon: Bitmap?)
        fun onPageFinished(url: String)
        fun onUrlOverride(url: String)
        fun onContentReady(content: Any?)
        fun currentTab(): Int
    }

    /**
     * requireViewById throws if the layout lacks either id, so a layout change fails at view
     * creation rather than on a later callback.
     */
    class Binding(root: View) {
        val webView: ObservableWebView = root.requireViewById(R.id.webView)
        val spinner: View = root.requireViewById(R.id.spinner)
    }

    class ActionBarView(val progressBar: ProgressBar)

    /**
     * Runs the block once when the session has ended: logged in at the last check, not now.
     */
    class SessionCheck {
        private var wasLoggedIn = false

        /**
         * Example: checks of true then false run onEnded once; a further false does not, since
         * wasLoggedIn is then false. The very first check never fires, as wasLoggedIn starts
         * false.
         */
        fun check(loggedIn: Boolean, onEnded: () -> Unit) {
            if (wasLoggedIn && !loggedIn) onEnded()
            // Recorded after the comparison so the next call compares against this one.
            wasLoggedIn = loggedIn
        }
    }

    var binding: Binding? = null
    lateinit var actionBarView: ActionBarView
    var listener: Listener? = null
    /**
     * lazyOf wraps an already built SessionCheck, so one login history lasts as long as the
     * fragment, across view recreations.
     */
    val liveValue = lazyOf(SessionCheck())
    /**
     * Cancelled in onDestroy, which stops its thread and drops pending tasks; a cancelled Timer
     * accepts no new tasks.
     */
    val timer = Timer()
    /**
     * Set by MainActivity.openUrl; the tests show the first finished site page clearing WebView
     * history and resetting this, so back cannot return past a new root page.
     */
    var shouldClearHistory = false
    /**
     * Also set by openUrl; the tests show only the first page start after it refreshing the
     * navigation bar.
     */
    var needsActivityUpdate = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        val view = inflater.inflate(R.layout.fragment_web_view, container, false)
        // Must be set before any client callback reaches updateProgress, since the field is
        // lateinit.
        actionBarView = ActionBarView(view.requireViewById(R.id.progressBar))
        val webView = Binding(view).also { binding = it }.webView
        // Site pages need JavaScript, which a WebView leaves off by default.
        webView.settings.javaScriptEnabled = true
        // Both clients receive the view and this fragment so their callbacks can reach progress,
        // spinner and listener.
        webView.webViewClient = PageWebViewClient(webView, this)
        webView.webChromeClient = PageChromeClient(webView, this)
        return view
    }

    override fun onDestroyView() {
        // Drops the view references so the destroyed view tree is not kept; later callbacks then
        // find binding null.
        binding = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        timer.cancel()
        super.onDestroy()
    }

    /**
     * A hidden fragment stays added, so both conditions are needed to mean on screen.
     */
    fun isActive() = isAdded && !isHidden

    fun updateProgress(progress: Int) {
        // Progress runs 0 to 100; tests show a page start resetting it to 0 and a finished site
        // page setting it to 100.
        actionBarView.progressBar.progress = progress
    }

    fun onPageLoaded(url: String) {
        updateProgress(100)
    }

    fun onLoadCompleted() {
        // Fades the bar from opaque to invisible over 500 ms; fillAfter keeps it invisible after
        // the animation ends instead of snapping back.
        val alphaAnimation = AlphaAnimation(1.0f, 0.0f)
        alphaAnimation.duration = 500
        alphaAnimation.fillAfter = true
        actionBarView.progressBar.startAnimation(alphaAnimation)
    }

    fun setLoading(loading: Boolean) {
        // GONE rather than INVISIBLE so the spinner takes no space; does nothing once the view is
        // destroyed.
        binding?.spinner?.visibility = if (loading) View.VISIBLE else View.GONE
    }

    fun showConnectionError(url: String) {
        // The retry button reloads the same url, reading binding at click time so a destroyed view
        // makes it a no-op.
        AlertDialog.Builder(activity)
            .setMessage(R.string.no_connection)
            .setPositiveButton(R.string.retry) { _, _ -> binding?.webView?.loadUrl(url) }
            .show()
    }

    /**
     * The bundled asset at path, or null so that the WebView fetches it itself.
     */
    fun getFontResponse(path: String): WebResourceResponse? = try {
        // Opens path under the app's assets; a missing file throws IOException, which becomes
        // null.
        val stream = MainApplication.appContext().assets.open(path)
        // The mime type comes from the text after the last dot, e.g. DejaVuSansMono.ttf gives
        // font/ttf; encoding is null since fonts are binary.
        WebResourceResponse("font/" + path.substringAfterLast('.'), null, stream)
    } catch (e: IOException) {
        null
    }
}
