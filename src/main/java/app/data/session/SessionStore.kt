/*
 * Tells whether a user is logged in: true exactly when the default shared preferences hold the
 * session key, whatever its value.
 */
package app.data.session

import android.preference.PreferenceManager
import net.bodas.empresas.MainApplication

object SessionStore {
    private const val SESSION_KEY = "SessionStore\$Session"

    fun isLoggedIn(): Boolean =
        PreferenceManager.getDefaultSharedPreferences(MainApplication.appContext()).contains(SESSION_KEY)
}
