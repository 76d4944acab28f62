package core

import android.util.Log as AndroidLog
import app.services.CrashlyticsFacade
import platform.LogHistory

/**
 * The app's log: every line goes to Android's log under [TAG], or under the caller's tag where
 * one is given.
 */
object Log {
    const val TAG = "yo"

    /**
     * Debug-level lines are written only when this is set.
     */
    @JvmStatic
    val isDebug: Boolean
        get() = DebugFlags.isDebug

    @JvmStatic
    fun i(message: Any?) = write(TAG, message)

    @JvmStatic
    fun i(tag: String?, message: Any?) = write(tag, message)

    @JvmStatic
    fun info(message: Any?) = write(TAG, message)

    @JvmStatic
    fun info(tag: String?, message: Any?) = write(tag, message)

    @JvmStatic
    fun infoWithTag(tag: String?, message: Any?) = write(tag, message)

    @JvmStatic
    fun log(message: Any?) = write(TAG, message)

    @JvmStatic
    fun log(tag: String?, message: Any?) = write(tag, message)

    @JvmStatic
    fun logTagged(tag: String?, message: Any?) = write(tag, message)

    @JvmStatic
    fun tagged(tag: String?, message: Any?) = write(tag, message)

    @JvmStatic
    fun print(message: Any?) = write(TAG, message)

    @JvmStatic
    fun write(tag: String?, message: Any?) {
        AndroidLog.i(tag, message.toString())
        LogHistory.add("$tag: $message")
    }

    @JvmStatic
    fun debug(message: Any?) = d(TAG, message)

    @JvmStatic
    fun debug(tag: String?, message: Any?) = d(tag, message)

    @JvmStatic
    fun debugWithTag(tag: String?, message: Any?) = d(tag, message)

    @JvmStatic
    fun d(tag: String?, message: Any?) {
        if (!isDebug) return
        AndroidLog.d(tag, message.toString())
    }

    /**
     * Writes only when [enabled] is set, so a trace can be switched on by its own debug flag.
     */
    @JvmStatic
    fun trace(enabled: Boolean, message: Any?) {
        if (enabled) d(TAG, message)
    }

    @JvmStatic
    fun trace(tag: String?, message: Any?) = d(tag, message)

    @JvmStatic
    fun warn(message: Any?) = w(TAG, message)

    @JvmStatic
    fun warn(tag: String?, message: Any?) = w(tag, message)

    @JvmStatic
    fun warning(message: Any?) = w(TAG, message)

    @JvmStatic
    fun w(message: Any?) = w(TAG, message)

    @JvmStatic
    fun w(tag: String?, message: Any?) {
        AndroidLog.w(tag, message.toString())
        LogHistory.add("$tag: $message")
    }

    /**
     * A throwable is written with its stack trace.
     */
    @JvmStatic
    fun error(message: Any?) = e(TAG, message)

    /**
     * The context is written after the message.
     */
    @JvmStatic
    fun error(message: Any?, context: Any?) = e(TAG, "$message, context=$context")

    @JvmStatic
    fun e(message: Any?) = e(TAG, message)

    @JvmStatic
    fun e(tag: String?, message: Any?) {
        if (message is Throwable) {
            AndroidLog.e(tag, message.toString(), message)
        } else {
            AndroidLog.e(tag, message.toString())
        }
        LogHistory.add("$tag: $message")
    }

    @JvmStatic
    fun exception(e: Throwable) = e(TAG, e)

    @JvmStatic
    fun logException(e: Throwable) = e(TAG, e)

    /**
     * Writes the exception and sends it to the crash reporter.
     */
    @JvmStatic
    fun reportException(e: Throwable) {
        e(TAG, e)
        CrashlyticsFacade.recordException(e)
    }

    @JvmStatic
    fun getStackTraceString(e: Throwable): String = AndroidLog.getStackTraceString(e)

    @JvmStatic
    fun stackTrace(e: Throwable): String = AndroidLog.getStackTraceString(e)

    /**
     * The stack of the calling thread at the time of the call.
     */
    @JvmStatic
    fun stackTrace(): String = AndroidLog.getStackTraceString(Throwable())

    @JvmStatic
    fun stackTraceOf(e: Throwable): String = AndroidLog.getStackTraceString(e)

    @JvmStatic
    fun format(e: Throwable): String = AndroidLog.getStackTraceString(e)

    @JvmStatic
    fun formatStack(e: Throwable?): String = if (e == null) "null" else AndroidLog.getStackTraceString(e)

    /**
     * With [full] unset only the throwable's own line is given, without its frames.
     */
    @JvmStatic
    fun formatStackTrace(e: Throwable, full: Boolean): String = if (full) AndroidLog.getStackTraceString(e) else e.toString()
}
