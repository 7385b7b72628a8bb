/*
 * Keeps the running Application in a static field on creation, so code without a Context, such as
 * SessionStore and getFontResponse, can reach the application context.
 */
package net.bodas.empresas

import android.app.Application
import android.content.Context

class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        private lateinit var instance: MainApplication

        fun appContext(): Context = instance.applicationContext
    }
}
