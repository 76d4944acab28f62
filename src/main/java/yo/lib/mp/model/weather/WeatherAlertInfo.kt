/*
 * Tracks one weather alert: its id, its expiry time and whether it has been read, with deferred
 * change notification. Changing isRead only marks the instance invalid; apply dispatches onChange
 * once and clears the mark. Persistence uses the JSON keys id, expires and read.
 */
package yo.lib.mp.model.weather

import reporting.ErrorReporter
import time.TimeUtils
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.json.JsonHelper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class WeatherAlertInfo(val id: String, val expiredGmt: Long) {
    private var isInvalid = false
    @JvmField
    var onChange = MotionSignal<WeatherAlertInfo>()

    /**
     * Only a real change marks the instance invalid; listeners hear nothing until apply.
     */
    var isRead: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    private fun invalidate() {
        isInvalid = true
    }

    /**
     * Calling it again without a new change does nothing.
     */
    fun apply() {
        if (!isInvalid) return
        isInvalid = false
        onChange.dispatch(this)
    }

    /**
     * The copy gets no listeners from this instance; setting isRead to true on it marks the copy
     * invalid, so its first apply dispatches.
     */
    fun copy(): WeatherAlertInfo {
        val c = WeatherAlertInfo(id, expiredGmt)
        c.isRead = isRead
        return c
    }

    /**
     * Throws rather than guessing when the expiry is NaN; at exactly expiredGmt the alert is not
     * yet expired.
     */
    fun isExpired(): Boolean {
        if (TimeUtils.isNaN(expiredGmt)) throw IllegalStateException("expirationGmt is NaN")
        return TimeUtils.now() > expiredGmt
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonHelper.putString(map, "id", id)
        JsonHelper.putString(map, "expires", TimeUtils.toIsoString(expiredGmt))
        JsonHelper.putBoolean(map, "read", isRead)
    }

    companion object {
        /**
         * A missing id or expires is reported to ErrorReporter and yields null. A stored read
         * value of true leaves the new instance invalid, so its first apply dispatches.
         */
        fun readJson(json: JsonObject): WeatherAlertInfo? {
            val id = JsonHelper.getString(json, "id")
            if (id == null) {
                ErrorReporter.recordException(IllegalStateException("id missing"))
                return null
            }
            val expiredText = JsonHelper.getString(json, "expires")
            if (expiredText == null) {
                ErrorReporter.recordException(IllegalStateException("expires missing"))
                return null
            }
            val expiredGmt = TimeUtils.parseIsoString(expiredText)
            val info = WeatherAlertInfo(id, expiredGmt)
            val isRead: Boolean = JsonHelper.getBoolean(json, "read")
            info.isRead = isRead
            return info
        }
    }
}
