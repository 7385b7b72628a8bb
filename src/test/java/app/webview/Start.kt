/*
 * Launches the app under Robolectric and prints the activity title, the URL the WebView last
 * loaded and the class names of its installed web and chrome clients. It asserts nothing, so it
 * passes whenever the launch itself succeeds.
 */
package app.webview

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's start, not a test: launches the app and shows what it opened. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = startApp()
        val webView = shadowOf(activity.webView)
        println("\"${activity.title}\" opened ${webView.lastLoadedUrl} with ${webView.webViewClient.javaClass.simpleName}"
                + " and ${webView.webChromeClient.javaClass.simpleName}")
    }
}
