package core

import android.app.Application
import android.content.Context

/**
 * Holds the running Application; the application class attaches it at start, before anything
 * reads it.
 */
object AppHolder {
    private var application: Application? = null

    /**
     * Called on the main thread at the application's start, which is also where Platform's main
     * thread controller is made.
     */
    @JvmStatic
    fun attach(app: Application) {
        application = app
        Platform.mainThreadController()
    }

    /**
     * Throws IllegalStateException until an application is attached.
     */
    @JvmStatic
    fun getApplication(): Application = checkNotNull(application) { "AppHolder: no application attached" }

    @JvmStatic
    @get:JvmName("applicationContext")
    val context: Context
        get() = getApplication()

    @JvmStatic
    fun getContext(): Context = getApplication()

    @JvmStatic
    fun context(): Context = getApplication()

    @JvmStatic
    val instance: AppHolder
        get() = this

    @JvmStatic
    fun instance(): AppHolder = this

    @JvmStatic
    val app: AppHolder
        get() = this
}
