/*
 * Reads the application context from AppHolder and the main thread controller from Platform on
 * each access. The instance getters all return this same object.
 */
package core

import android.content.Context
import android.os.Handler
import android.os.Looper
import rs.lib.mp.thread.ThreadController

/**
 * The application's context and its main thread.
 */
object AppContext {
    @JvmStatic
    fun getInstance(): AppContext = this

    @JvmStatic
    fun get(): AppContext = this

    @JvmStatic
    val instance: AppContext
        @JvmName("instanceValue")
        get() = this

    @get:JvmName("contextValue")
    val context: Context
        get() = AppHolder.getContext()

    /**
     * Throws IllegalStateException until an application has been attached to AppHolder.
     */
    fun getContext(): Context = AppHolder.getContext()

    val mainThreadController: ThreadController
        get() = Platform.mainThreadController()

    val mainThread: ThreadController
        get() = Platform.mainThreadController()

    /**
     * A handler of the main thread.
     */
    val handler: Handler = Handler(Looper.getMainLooper())
}
