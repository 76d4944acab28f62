package support

/**
 * A crash reporting service: custom keys, breadcrumbs and non-fatal exceptions sent with the
 * next report.
 */
interface CrashlyticsService {
    fun log(s: String)

    fun recordException(e: Throwable)

    fun setBoolean(key: String, value: Boolean)

    fun setFloat(key: String, value: Float)

    fun setInt(key: String, value: Int)

    fun setLong(key: String, value: Long)

    fun setString(key: String, value: String?)

    fun sendUnsentReports()
}
