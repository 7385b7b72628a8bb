/*
 * Robolectric helpers for the WebView tests: they start the app through its launcher intent, reach
 * the WebView and its installed client, set the login state in preferences and run queued
 * main-looper work. Both test classes build the activity in a field, so every test starts from a
 * freshly launched app.
 */
package app.webview

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import com.weddingwire.business.R
import net.bodas.empresas.helpers.ObservableWebView
import net.bodas.empresas.screens.main.MainActivity
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val HOST = "weddingwire.com"
/**
 * What MainActivity builds for tab 0 with the default www subdomain.
 */
const val HOME = "https://www.$HOST/vendors/home"

/** Starts the app as the launcher does. */
fun startApp(): MainActivity {
    val context = RuntimeEnvironment.getApplication()
    // Going through the manifest's launcher entry also checks that MainActivity is the launcher,
    // as the final cast fails otherwise.
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val launcher = Class.forName(intent.component!!.className) as Class<Activity>
    // setup runs create, start and resume, so the home page load has already been requested.
    return Robolectric.buildActivity(launcher, intent).setup().get() as MainActivity
}

val MainActivity.webView: ObservableWebView get() = requireViewById(R.id.webView)

val MainActivity.client get() = shadowOf(webView).webViewClient

fun prefs() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

/**
 * Writes the key SessionStore checks; logging out clears every preference, the stored subdomain
 * included. commit writes synchronously.
 */
fun logIn(loggedIn: Boolean) = prefs().edit().apply { if (loggedIn) putString("SessionStore\$Session", "s") else clear() }.commit()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Lets the fragment's timer fire. */
fun waitFor(millis: Long) {
    // The timer runs on its own thread in real time, so the test sleeps past the delay with a 500
    // ms margin and then runs whatever the main looper has queued.
    Thread.sleep(millis + 500)
    idle()
}

/** The URI of the last ACTION_VIEW handed to the system. */
fun MainActivity.viewed(): String {
    // Consumes one started intent, so successive calls each see a different one.
    val intent = shadowOf(this).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    return intent.dataString!!
}
