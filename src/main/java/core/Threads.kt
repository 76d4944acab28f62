package core

import android.os.Handler
import android.os.Looper

/**
 * The main thread, where the UI and the app's model run, as its callers reach it.
 */
object Threads {
    class MainThread internal constructor() {
        val handler = Handler(Looper.getMainLooper())

        /**
         * Runs the block on the main thread, after what is already queued there.
         */
        fun post(block: () -> Unit) {
            handler.post(block)
        }

        fun enqueue(block: () -> Unit) = post(block)

        /**
         * Runs the block at once on the main thread, else posts it there.
         */
        fun onUiThread(block: () -> Unit) {
            if (Looper.myLooper() == Looper.getMainLooper()) block() else post(block)
        }

        fun onAppThread(block: () -> Unit) = onUiThread(block)
    }

    private val main = MainThread()

    @JvmStatic
    fun getMain(): MainThread = main

    @JvmStatic
    fun getMainController(): MainThread = main

    @JvmStatic
    fun getController(): MainThread = main
}
