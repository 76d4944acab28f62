/*
 * Sends log messages to core.Log under three gates. The enabled flag turns logging on. The
 * debugEnabled flag also lets debug lines through, and verboseEnabled adds the verbose lines on
 * top of enabled. The core methods are debug, verbose, info, warning/warn and error. The many
 * short-named functions below only forward to one of them, so each alias shares its target's gate.
 * Formatting through StringFormatter runs only when varargs are passed; otherwise the message is
 * written as given.
 */
package app.log

import util.StringFormatter
import core.Log

/**
 * Logging is off by default; every method returns early until enabled is set (the debug lines also
 * once debugEnabled is set), so disabled calls never run the formatter.
 */
object Logger {
    @JvmField
    var enabled = false

    @JvmField
    var verboseEnabled = false

    @JvmStatic
    fun debug(tag: String?, message: String, vararg args: Any?) {
        // This returns only when both flags are off, so debugEnabled alone lets debug lines
        // through even while enabled is false.
        if (!enabled && !debugEnabled) return
        Log.write(tag, if (args.isNotEmpty()) StringFormatter.format(message, *args) else message)
    }

    @JvmStatic
    fun verbose(tag: String?, message: String, vararg args: Any?) {
        // Verbose lines need enabled and verboseEnabled together.
        if (!enabled) return
        if (!verboseEnabled) return
        Log.write(tag, if (args.isNotEmpty()) StringFormatter.format(message, *args) else message)
    }

    fun info(tag: String?, message: String, vararg args: Any?) {
        if (!enabled) return
        Log.print("$tag: " + (if (args.isNotEmpty()) StringFormatter.format(message, *args) else message))
    }

    /**
     * Debug lines (the developer mode turns them on), which some callers check before building a
     * message.
     */
    @JvmField
    var debugEnabled = false

    @JvmField
    var superPauseDisabled = false

    @JvmField
    var preserveEglContextOnPause = false

    val isEnabled: Boolean
        get() = enabled

    /**
     * isDebugEnabled and isDebug both read the debugEnabled field, so setting this property or the
     * field has the same effect.
     */
    var isDebugEnabled: Boolean
        get() = debugEnabled
        set(value) {
            debugEnabled = value
        }

    val isDebug: Boolean
        get() = debugEnabled

    var verbose: Boolean
        get() = verboseEnabled
        set(value) {
            verboseEnabled = value
        }

    @JvmStatic
    fun info(message: String) {
        if (!enabled) return
        Log.print(message)
    }

    @JvmStatic
    fun infoFormat(tag: String?, message: String, vararg args: Any?) = info(tag, message, *args)

    @JvmStatic
    fun debug(message: String) {
        if (!enabled && !debugEnabled) return
        // Uses the fixed Log.TAG as the tag and never formats the message.
        Log.write(Log.TAG, message)
    }

    @JvmStatic
    fun logDebug(message: String) = debug(message)

    /**
     * debugf, d, log, logFormat, logWithTag and logTagged forward to debug with its
     * enabled-or-debugEnabled gate, while logTrace and trace forward to verbose.
     */
    @JvmStatic
    fun debugf(tag: String?, message: String, vararg args: Any?) = debug(tag, message, *args)

    @JvmStatic
    fun d(message: String) = debug(message)

    @JvmStatic
    fun d(tag: String?, message: String) = debug(tag, message)

    @JvmStatic
    fun log(message: String) = debug(message)

    @JvmStatic
    fun log(tag: String?, message: String, vararg args: Any?) = debug(tag, message, *args)

    @JvmStatic
    fun logFormat(tag: String?, message: String, vararg args: Any?) = debug(tag, message, *args)

    @JvmStatic
    fun logWithTag(tag: String?, message: String) = debug(tag, message)

    @JvmStatic
    fun logTagged(tag: String?, message: String) = debug(tag, message)

    @JvmStatic
    fun logTrace(tag: String?, message: String) = verbose(tag, message)

    @JvmStatic
    fun trace(tag: String?, message: String) = verbose(tag, message)

    @JvmStatic
    fun warning(message: String) {
        if (!enabled) return
        Log.warn(message)
    }

    @JvmStatic
    fun warn(message: String) = warning(message)

    @JvmStatic
    fun warn(tag: String?, message: String, vararg args: Any?) {
        if (!enabled) return
        // Unlike warning(message), this tagged form formats when args are given.
        Log.warn(tag, if (args.isNotEmpty()) StringFormatter.format(message, *args) else message)
    }

    /**
     * A throwable is written with its stack trace.
     */
    @JvmStatic
    fun error(message: Any?) {
        if (!enabled) return
        Log.error(message)
    }

    @JvmStatic
    fun error(tag: String?, message: String) {
        if (!enabled) return
        Log.e(tag, message)
    }

    @JvmStatic
    fun e(message: Any?) = error(message)

    @JvmStatic
    fun exception(e: Throwable?) = error(e)

    @JvmStatic
    fun logException(e: Throwable) = error(e)
}
