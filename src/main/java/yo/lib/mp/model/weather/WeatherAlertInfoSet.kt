/*
 * Keeps the weather alert infos keyed by alert id, in insertion order, and batches their changes
 * into one onChange dispatch. Each info added by readAlertsJson or updateWithReport gets
 * onInfoChange attached, and that handler only marks the set invalid. apply() then drops expired
 * infos and fires onChange once if anything was marked. The map is loaded from and saved to the
 * "alerts" JSON array, and updateWithReport merges in alerts from a report.
 */
package yo.lib.mp.model.weather

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.weather.alert.WeatherAlertReport

class WeatherAlertInfoSet {
   private var isInvalid = false

    @JvmField
    var onChange = Signal()

    var infos: MutableMap<String, WeatherAlertInfo> = LinkedHashMap<String, WeatherAlertInfo>()
        private set

    private fun invalidate() {
        isInvalid = true
    }

    internal fun onInfoChange(info: WeatherAlertInfo) {
        invalidate()
    }

    /**
     * Removing an expired info does not invalidate the set, so purging alone never triggers
     * onChange.
     */
    private fun purge() {
        val infos = infos
        // iterate over a snapshot of the keys, entries are removed inside the loop
        for (alertId in infos.keys.toSet()) {
            val info = infos[alertId] ?: continue
            if (!info.isExpired()) continue
            info.onChange.remove(::onInfoChange)
            infos.remove(alertId)
        }
    }

    fun apply() {
        purge()
        if (isInvalid) {
            isInvalid = false
            onChange.dispatch()
        }
    }

    /**
     * The result holds a copy of each info in the same order, and the new set has its own onChange
     * signal.
     */
    fun copy(): WeatherAlertInfoSet {
        val out = WeatherAlertInfoSet()
        val map = infos.toMutableMap()
        for (entry in map) {
            map[entry.key] = entry.value.copy()
        }
        out.infos = map
        return out
    }

    fun readAlertsJson(rootObject: JsonElement) {
        val alertArray = JsonHelper.getArray(rootObject, "alerts")
        val result = LinkedHashMap<String, WeatherAlertInfo>()
        if (alertArray != null) {
            for (element in alertArray) {
                // A non-object element throws ClassCastException here, and a later element with
                // the same id replaces the earlier one in the result.
                val info = WeatherAlertInfo.readJson(element as JsonObject)
                if (info != null) {
                    result[info.id] = info
                    info.onChange.add(::onInfoChange)
                }
            }
        }
        infos = result
    }

    fun updateWithReport(report: WeatherAlertReport?) {
        if (report == null) return
        for (alert in report.alerts) {
            var info = infos[alert.id]
            if (info == null) {
                // A new info expires 24 hours (86,400,000 ms) after the alert's safeExpiredGmt, so
                // an alert ending at E is kept until E + 86,400,000.
                info = WeatherAlertInfo(alert.id, alert.safeExpiredGmt + 24 * 60 * 60 * 1000)
                info.onChange.add(::onInfoChange)
                infos[alert.id] = info
            }
            // Every alert in the report marks the set invalid, whether known or new, so the
            // apply() below dispatches onChange once for any non-empty report.
            invalidate()
        }
        apply()
    }

    fun writeAlertsJson(rootObj: MutableMap<String, JsonElement>) {
        val array = mutableListOf<JsonElement>()
        for (entry in infos.entries) {
            val json: MutableMap<String, JsonElement> = mutableMapOf()
            entry.value.writeJson(json)
            array.add(JsonObject(json))
        }
        JsonHelper.putArray(rootObj, "alerts", JsonArray(array))
    }
}
