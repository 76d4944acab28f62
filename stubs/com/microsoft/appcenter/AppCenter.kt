// Stand-in for Microsoft App Center's SDK: its service can't be reached from here, so a start only records the application, its secret and the modules started, and says so in the device log.
package com.microsoft.appcenter

import android.app.Application
import android.util.Log

/**
 * Starts the App Center modules for the application, once per application.
 */
object AppCenter {
    var application: Application? = null
        private set

    var appSecret: String? = null
        private set

    /**
     * The modules started, in the order given.
     */
    val services = ArrayList<Class<*>>()

    @JvmStatic
    fun start(application: Application, appSecret: String, vararg services: Class<*>) {
        if (this.application === application) {
            Log.w(TAG, "App Center is already started")
            return
        }
        this.application = application
        this.appSecret = appSecret
        this.services.clear()
        this.services.addAll(services)
        Log.i(TAG, "App Center started: " + services.joinToString { it.simpleName })
    }

    private const val TAG = "AppCenter"
}
