package yo.lib.mp.model.weather.alert

import app.services.CrashlyticsFacade
import time.TimeUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import core.DebugFlags
import yo.lib.mp.model.weather.Cwf

/**
 * Parsed alert for one location; id and title are always set when it comes from readJson, so a
 * null result stands for any record that lacks them.
 */
class WeatherAlert(val locationId: String) {
    lateinit var id: String
        private set
    lateinit var title: String
        private set
    var summary: String? = null
        private set
    var description: String? = null
        private set
    var instruction: String? = null
        private set
    var onset = 0L
        private set
    var ends = 0L
        private set
    var expires = 0L
        private set
    var icon: String? = null
        private set

    /**
     * Stays "unknown" unless the JSON value is in Cwf.ALERT_SEVERITY_SET, so unrecognised
     * severities never reach the comparator.
     */
    var severity = "unknown"
        private set


    val iconId: String?
        get() {
            val icon = icon ?: return null
            return "alert_" + icon
        }

    /**
     * Expiration time, or the end time when the expiration time is NaN.
     */
    val safeExpiredGmt: Long
        get() {
            // An expiry that is NaN falls back to ends; if both are NaN, isExpired throws.
            return expires.takeUnless { TimeUtils.isNaN(it) } ?: ends
        }

    val isExpired: Boolean
        get() {
            val expirationGmt = safeExpiredGmt
            check(!TimeUtils.isNaN(expirationGmt)) { "expirationGmt is NaN" }
            return TimeUtils.currentTime() > expirationGmt
        }

    fun resolveIconId(): String {
        // Falls back to the severity icon when the JSON had no icon or one outside
        // Cwf.ALERT_ICON_SET.
        return this.iconId ?: Cwf.iconIdForSeverity(this.severity)
    }

    /**
     * Times are written with formatGmt so that readJson can parse them back with parseGmt.
     */
    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonHelper.putString(map, "id", id)
        JsonHelper.putString(map, "title", title)
        JsonHelper.putString(map, "summary", summary)
        JsonHelper.putString(map, "description", description)
        JsonHelper.putString(map, "instruction", instruction)
        JsonHelper.putString(map, "severity", severity)
        JsonHelper.putString(map, "icon", icon)
        JsonHelper.putString(map, "onset", TimeUtils.formatGmt(onset))
        JsonHelper.putString(map, "ends", TimeUtils.formatGmt(ends))
        JsonHelper.putString(map, "expires", TimeUtils.formatGmt(expires))
    }

    companion object {
        /**
         * Higher severity sorts first (the comparison is negated); equal severities sort by
         * earlier onset.
         */
        val comparator: Comparator<in WeatherAlert> = Comparator<WeatherAlert> { alert1, alert2 ->
            val i = -Cwf.compareSeverity(alert1.severity, alert2.severity)
            if (i == 0) {
                compareValues(alert1.onset, alert2.onset)
            } else {
                i
            }
        }

        fun readJson(locationId: String, json: JsonObject): WeatherAlert? {
            val o = WeatherAlert(locationId)
            val id = JsonHelper.getString(json, "id")
                ?: run {
                    CrashlyticsFacade.reporter.logException(IllegalStateException("id missing"))
                    // With the debug flag on, the onset string stands in as the id; otherwise a
                    // missing id drops the alert.
                    if (DebugFlags.allowIdFallback) {
                        JsonHelper.getString(json, "onset")
                    } else {
                        null
                    } ?: return null
                }
            o.id = id
            o.title = JsonHelper.getString(json, "title")
                ?: run {
                    CrashlyticsFacade.reporter.logException(IllegalStateException("title missing"))
                    return null
                }
            o.summary = JsonHelper.getString(json, "summary")
            o.description = JsonHelper.getString(json, "description")
            o.instruction = JsonHelper.getString(json, "instruction")
            val severity = JsonHelper.getString(json, "severity")
            // Unrecognised severity is ignored rather than rejected, keeping the default.
            if (severity != null && severity in Cwf.ALERT_SEVERITY_SET) {
                o.severity = severity
            }
            val icon = JsonHelper.getString(json, "icon")
            if (icon != null && icon in Cwf.ALERT_ICON_SET) {
                o.icon = icon
            }
            o.onset = TimeUtils.parseGmt(JsonHelper.getString(json, "onset"))
            o.ends = TimeUtils.parseGmt(JsonHelper.getString(json, "ends"))
            o.expires = TimeUtils.parseGmt(JsonHelper.getString(json, "expires"))
            return o
        }
    }

}
