/*
 * Formats tagged log lines and writes them under one fixed log tag. The logDebug, logInfo and
 * logVerbose methods return early unless enabled is true. They apply printf-style args with
 * Locale.US, then wrap the result as "[tag]: message".
 */
package app.logging

import core.Log
import app.log.Logger
import java.util.Locale

object DebugLog {
    private const val DEBUG_LOG_TAG = "[%s]: %s"
    private const val LOG_TAG = "MelvaDex.ValdeRo"

    /**
     * When false, the formatting log methods return without writing anything.
     */
    @JvmField
    var enabled: Boolean = true

    @JvmStatic
    fun logDebug(tag: String?, message: String, vararg args: Any?) {
        if (!enabled) return

        var m = message
        // With no args the message is used verbatim, so a lone '%' is kept as it is. For example
        // ("Net", "took %d ms", 42) gives "[Net]: took 42 ms", and a null tag prints as "[null]:
        // ...".
        if (args.isNotEmpty()) {
            m = String.format(Locale.US, message, *args)
        }

        val logLine = String.format(DEBUG_LOG_TAG, tag, m)
        Log.debug(LOG_TAG, logLine)
    }

    @JvmStatic
    fun logInfo(tag: String?, message: String, vararg args: Any?) {
        if (!enabled) return

        var m = message
        if (args.isNotEmpty()) {
            m = String.format(Locale.US, message, *args)
        }

        val logLine = String.format(DEBUG_LOG_TAG, tag, m)
        Logger.info(LOG_TAG, logLine)
    }

    @JvmStatic
    fun logException(e: Throwable?) {
        // This is not checked against enabled, so exceptions are still logged when formatted
        // output is off.
        Logger.exception(e)
    }

    /**
     * Verbose output is routed back through logDebug, so it is wrapped twice, e.g.
     * "[MelvaDex.ValdeRo]: [tag]: text".
     */
    @JvmStatic
    fun logVerbose(tag: String?, message: String, vararg args: Any?) {
        if (!enabled) return

        var m = message
        if (args.isNotEmpty()) {
            m = String.format(Locale.US, message, *args)
        }

        val logLine = String.format(DEBUG_LOG_TAG, tag, m)
        logDebug(LOG_TAG, logLine)
    }

    fun log(tag: String?, message: String) = logDebug(tag, message)
}
