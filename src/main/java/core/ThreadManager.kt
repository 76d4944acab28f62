package core

import android.os.Handler
import android.os.Looper

/**
 * Hands out the handler of the app's main thread.
 */
class ThreadManager private constructor() {
    private val handler = Handler(Looper.getMainLooper())

    fun getHandler(): Handler = handler

    companion object {
        private val instance = ThreadManager()

        @JvmStatic
        fun get(): ThreadManager = instance
    }
}
