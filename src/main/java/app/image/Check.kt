/*
 * Static assertion and comparison helpers, most of which throw RuntimeException with the given
 * message only while a DebugFlags switch is on and otherwise do nothing. assertNotNull,
 * assertNull, assertTrue, failIf and rethrowInDebug follow checksEnabled, while assertFalse
 * follows strictChecks. The remaining helpers compare values, read a stream as UTF-8 text, or
 * forward a throwable to CrashlyticsFacade.
 */
package app.image

import app.services.CrashlyticsFacade
import core.DebugFlags
import java.io.IOException
import java.io.InputStream

object Check {

    @JvmStatic
    fun assertFalse(value: Boolean, message: String?) {
        // Throws only when value is true and strictChecks is on; checksEnabled has no effect on
        // this check.
        if (!value || !DebugFlags.strictChecks) return

        throw RuntimeException(message)
    }

    @JvmStatic
    fun assertNotNull(value: Any?, message: String?) {
        // Throws only when value is null and checksEnabled is set.
        if (!(value == null && DebugFlags.checksEnabled)) return

        throw RuntimeException(message)
    }

    @JvmStatic
    fun assertNull(value: Any?, message: String?) {
        if (!(value != null && DebugFlags.checksEnabled)) return

        throw RuntimeException(message)
    }

    @JvmStatic
    fun assertTrue(value: Boolean, message: String?) {
        if (value || !DebugFlags.checksEnabled) return

        throw RuntimeException(message)
    }

    @JvmStatic
    fun containsString(array: Array<String>, value: String): Boolean {
        // Comparison uses ==, so strings match by content; an empty array returns false.
        if (array.size == 0) return false
        array.forEach { s ->
            if (s == value) return true
        }
        return false
    }

    @JvmStatic
    fun equalsSafe(a: Any?, b: Any?): Boolean {
        // When a is null, the result is true only if b is also null.
        if (a == null) return a == b
        if (b == null) return false

        return a == b
    }

    @JvmStatic
    fun readStreamAsString(inputStream: InputStream): String? {
        try {
            // The buffer holds every byte read until the end of the stream.
            val buffer = inputStream.readBytes()
            val str = String(buffer, Charsets.UTF_8)
            return str
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        };
    }

    /**
     * Throws for null while checksEnabled is set, like assertNotNull.
     */
    @JvmStatic
    fun notNull(value: Any?, message: String?) = assertNotNull(value, message)

    @JvmStatic
    fun isTrue(value: Boolean, message: String?) = assertTrue(value, message)

    @JvmStatic
    fun isEqual(a: Any?, b: Any?): Boolean = equalsSafe(a, b)

    @JvmStatic
    fun failIf(value: Boolean, message: String?) {
        // Same condition as assertFalse, but gated by checksEnabled instead of strictChecks.
        if (!value || !DebugFlags.checksEnabled) return

        throw RuntimeException(message)
    }

    /**
     * Sends the exception to the crash reporter and goes on.
     */
    @JvmStatic
    fun report(e: Throwable) {
        CrashlyticsFacade.recordException(e)
    }

    fun rethrowInDebug(e: Exception?) {
        if (!DebugFlags.checksEnabled) return

        // e, which may be null, becomes the cause of the thrown RuntimeException.
        throw RuntimeException(e)
    }
}
