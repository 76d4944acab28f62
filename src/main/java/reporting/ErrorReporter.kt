/*
 * Passes non-fatal errors and keys to the crash reporter. Several names do the same thing: three
 * methods record an exception, three set a string key, and two set an int key.
 */
package reporting

import app.services.CrashlyticsFacade

/**
 * Non-fatal errors and the keys that explain them, sent through the app's crash reporter.
 */
object ErrorReporter {
    @JvmStatic
    fun recordException(e: Throwable) = CrashlyticsFacade.recordException(e)

    @JvmStatic
    fun logException(e: Throwable) = CrashlyticsFacade.recordException(e)

    @JvmStatic
    fun report(e: Throwable) = CrashlyticsFacade.recordException(e)

    /**
     * The value is passed on unchanged, including null.
     */
    @JvmStatic
    fun setString(key: String, value: String?) = CrashlyticsFacade.setString(key, value)

    @JvmStatic
    fun setStringKey(key: String, value: String?) = CrashlyticsFacade.setString(key, value)

    @JvmStatic
    fun setCustomKey(key: String, value: String?) = CrashlyticsFacade.setString(key, value)

    @JvmStatic
    fun setIntKey(key: String, value: Int) = CrashlyticsFacade.setInt(key, value)

    @JvmStatic
    fun logInt(key: String, value: Int) = CrashlyticsFacade.setInt(key, value)
}
