package logging

import core.Log

/**
 * Tagged log lines of the comment screens.
 */
object AppLog {
    @JvmStatic
    fun log(tag: String, message: String) = Log.log(tag, message)

    @JvmStatic
    fun debug(tag: String, message: String) = Log.debug(tag, message)
}
