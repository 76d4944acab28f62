package app.log

import util.StringFormatter
import core.Log

/**
 * Logging is off by default; every method returns early until enabled is set, so disabled calls
 * never run the formatter.
 */
object Logger {
    @JvmField
    var enabled = false

    @JvmField
    var verboseEnabled = false

    @JvmStatic
    fun debug(tag: String, message: String, vararg args: Any?) {
        // Formatting is skipped when no args are given, so a message containing format characters
        // is written as is.
        if (!enabled) return
        Log.write(tag, if (args.isNotEmpty()) StringFormatter.format(message, *args) else message)
    }

    @JvmStatic
    fun verbose(tag: String, message: String, vararg args: Any?) {
        // Verbose output needs both flags set; verboseEnabled alone writes nothing.
        if (!enabled) return
        if (!verboseEnabled) return
        Log.write(tag, if (args.isNotEmpty()) StringFormatter.format(message, *args) else message)
    }

    fun info(tag: String, message: String, vararg args: Any?) {
        if (!enabled) return
        Log.print("$tag: " + (if (args.isNotEmpty()) StringFormatter.format(message, *args) else message))
    }
}
