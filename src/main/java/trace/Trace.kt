package trace

import app.log.Logger

/**
 * The alarm's trace in the log.
 */
object Trace {
    @JvmStatic
    fun log(message: String, vararg args: Any?) {
        Logger.log(null, message, *args)
    }
}
