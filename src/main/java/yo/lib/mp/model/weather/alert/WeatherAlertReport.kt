package yo.lib.mp.model.weather.alert

import app.services.CrashlyticsFacade
import time.TimeUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import json.JsonConverter
import core.Platform
import yo.lib.mp.model.weather.Cwf
import yo.lib.mp.model.weather.WeatherManager

/**
 * Alerts for one location with their area and provider; readJson returns null instead of a report
 * with no alerts.
 */
class WeatherAlertReport(val locationId: String) {

    lateinit var area: Area
        private set
    lateinit var provider: Provider
        private set

    /**
     * Holds the input order after dropping invalid or expired entries; sortedAlerts holds the same
     * alerts in comparator order.
     */
    var alerts: List<WeatherAlert> = emptyList()
    private set

    var sortedAlerts: List<WeatherAlert> = emptyList()
    private set


    fun findCompositeIcon(): CompositeIcon? {
        if (this.alerts.isEmpty()) {
            return null
        }
        var maxSeverityAlert: WeatherAlert? = null
        // "unknown" also acts as "nothing picked yet": while severity stays "unknown" the next
        // alert replaces it.
        var severity = "unknown"
        if (this.alerts.size == 1) {
            maxSeverityAlert = this.alerts[0]
            severity = maxSeverityAlert.severity
        } else {
            for (a in alerts) {
                if (severity == "unknown") {
                    severity = a.severity
                    maxSeverityAlert = a
                } else {
                    val compare = Cwf.compareSeverity(a.severity, severity)
                    // A tie leaves no single alert to take the icon from, so the severity icon is
                    // used instead; a later higher alert can still restore one.
                    if (compare == 0) {
                        maxSeverityAlert = null
                        continue
                    }
                    if (compare > 0) {
                        severity = a.severity
                        maxSeverityAlert = a
                    }
                }
            }
        }
        val iconId = maxSeverityAlert?.iconId ?: Cwf.iconIdForSeverity(severity)
        // Severities at or below "minor" always show the generic info icon, whatever the alert
        // icon is.
        var a = if (Cwf.compareSeverity(severity, "minor") <= 0) {
            "info_outline"
        } else {
            iconId
        }
        return CompositeIcon(a, severity)
    }

    /**
     * Find max severity of unread alerts.
     */
    fun findMaxUnreadSeverity(): String {
        // Reads the shared alertInfoSet, so it must run on the UI thread.
        Platform.get().checkUiThread()
        var maxSeverity = "unknown"
        for (a in alerts) {
            // Expired alerts are skipped, so a report whose unread alerts have all expired yields
            // "unknown".
            if (a.isExpired) continue
            val alertInfo = WeatherManager.alertInfoSet.infos[a.id] ?: let {
                CrashlyticsFacade.reporter.logWarning("alert.id", a.id)
                // Every alert in the report must have an entry in alertInfoSet; a missing one is
                // logged with its id and throws.
                error("info not found")
            }
            if (alertInfo.isRead) continue
            if (Cwf.compareSeverity(a.severity, maxSeverity) > 0) {
                maxSeverity = a.severity
            }
        }
        return maxSeverity
    }


    /**
     * Unlike findMaxUnreadSeverity, expired alerts count here, and it stops at the first unread
     * one.
     */
    fun haveUnread(): Boolean {
        Platform.get().checkUiThread()
        var myResult = false
        for (alert in alerts) {
            val info = WeatherManager.alertInfoSet.infos[alert.id]
                ?: throw IllegalStateException("Required value was null.")
            if (info.isRead) continue
            myResult = true
            break
        }
        return myResult
    }

    /**
     * Stores the report under name in parent with area, provider and alerts objects, matching what
     * readJson reads.
     */
    fun writeJson(parent: MutableMap<String, JsonElement>, name: String) {
        val destination = mutableMapOf<String, JsonElement>()
        // write area
        run {
            val o = this.area
            val map = mutableMapOf<String, JsonElement>()
            JsonHelper.putString(map, "name", o.name)
            destination["area"] = JsonObject(map)
        }
        // write provider
        run {
            val o = this.provider
            val map = mutableMapOf<String, JsonElement>()
            JsonHelper.putString(map, "id", o.id)
            JsonHelper.putString(map, "name", o.name)
            JsonHelper.putString(map, "url", o.url)
            destination["provider"] = JsonObject(map)
        }
        // write alerts
        run {
            val alerts = mutableListOf<JsonElement>()
            for (a in this.alerts) {
                val map = mutableMapOf<String, JsonElement>()
                a.writeJson(map)
                alerts.add(JsonObject(map))
            }
            // Only the filtered alerts are written, so expired or invalid ones read earlier are
            // not kept.
            JsonHelper.putArray(destination, "alerts", JsonArray(alerts))
        }
        parent[name] = JsonObject(destination)
    }

    class Provider(val id: String, val name: String, val url: String?)

    class Area(val name: String)

    class CompositeIcon(val iconId: String, val severity: String)

    companion object {
        /**
         * Built once on first access, so its times are fixed relative to that moment. Example:
         * onset is now + 1 day + 1 hour (86400000 + 3600000 ms). Null if parsing fails.
         */
        val SAMPLE_REPORT_JSON: JsonObject? by lazy {
            JsonHelper.parseResult(
                """        {
                "area": {
                    name: "Волгоград"
                },
                "provider": {
                    "id": "gidromet",
                    "name": "ФГБУ Гидрометцентр России",
                    "url": "https://meteoinfo.ru"
                },
                "alerts": [

                    {
                        id: "9",
                        title: "Туман",
                        summary: "Местами туман",
                        severity: "moderate",
                        icon: "mist",
                        onset: "${TimeUtils.formatGmt(TimeUtils.currentTime() + 86400000L + 3600000L)}",
                        ends: "${TimeUtils.formatGmt(TimeUtils.currentTime() + 86400000L + 18000000L)}",
                        expires: "${TimeUtils.formatGmt(TimeUtils.currentTime() + 86400000L + 3600000L)}"
                    }

                    ,{
                        id: "10",
                        title: "Ветер",
                        summary: "очень сильный южный ветер 15-20 м/с, местами порывы 25-30 м/с, метель",
                        severity: "severe",
                        icon: "wind",
                        onset: "${TimeUtils.formatGmt(TimeUtils.currentTime() - 3600000L)}",
                        ends: "${TimeUtils.formatGmt(TimeUtils.currentTime() + 7200000L)}",
                        expires: "${TimeUtils.formatGmt(TimeUtils.currentTime() + 3600000L)}"
                    }

                    ,{
                        id: "7",
                        title: "Small Craft Advisory",
                        summary: "North winds 20 to 25 kt with gusts up to 30 kt and seas 3 to 6 ft",
                        description: "* WHAT...North winds 20 to 25 kt with gusts up to 30 kt and seas
3 to 6 ft.

* WHERE...Coastal waters from Pensacola FL to Pascagoula MS out
20 NM, Coastal waters from Okaloosa Walton County Line FL to
Pensacola FL out 20 NM, Waters from Pensacola FL to Pascagoula
MS from 20 to 60 NM and Waters from Okaloosa Walton County
Line FL to Pensacola FL from 20 to 60 NM.

* WHEN...Until 10 AM CDT Monday.

* IMPACTS...Conditions will be hazardous to small craft.",
                        instruction: "Inexperienced mariners, especially those operating smaller vessels, should avoid navigating in hazardous conditions.",
                        severity: "severe",
                        icon: "wind",
                        onset: "${TimeUtils.formatGmt(TimeUtils.currentTime() - 3600000L)}",
                        ends: "${TimeUtils.formatGmt(TimeUtils.currentTime() + 82800000L)}",
                        expires: "${TimeUtils.formatGmt(TimeUtils.currentTime() - 3600000L)}"
                    }

                    ,{
                        id: "3",
                        title: "Паводок",
                        summary: "Уровни воды по гидрологическим постам река Тихвинка город Тихвин и река Паша село Пашский Перевоз достигнут опасной отметки.",
                        severity: "extreme",
                        icon: "flood",
                        instruction: "Turn around, don't drown when encountering flooded roads. Most flood
deaths occur in vehicles.

Additional information is available at www.weather.gov/ind.

The next statement should be issued Monday morning by around 900 AM
EDT /800 AM CDT/.",
                        onset: "${TimeUtils.formatGmt(TimeUtils.currentTime() + 345600000L + 18000000L)}",
                        ends: "${TimeUtils.formatGmt(TimeUtils.currentTime() + 518400000L + 18000000L)}",
                        expires: "${TimeUtils.formatGmt(TimeUtils.currentTime() + 345600000L + 18000000L)}"
                    }

                ]
            }
"""
            ).also {
                // A parse error is only logged; the value then ends up null instead of throwing.
                val error = it?.error
                if (error != null) {
                    CrashlyticsFacade.reporter.logException(error)
                }
            }?.element?.let {
                JsonConverter.toJsonObject(it)
            }
        }


        /**
         * A null json, or a missing area, area name, provider, provider id, provider name or
         * alerts array, gives null; only the provider url is optional.
         */
        fun readJson(locationId: String, json: JsonObject?): WeatherAlertReport? {
            if (json == null) return null
            val o = WeatherAlertReport(locationId)
            // read area
            run {
                val areaObject = JsonHelper.getObject(json, "area")
                    ?: let {
                        CrashlyticsFacade.reporter.logException(IllegalStateException("area missing"))
                        return null
                    }
                o.area = Area(JsonHelper.getString(areaObject, "name") ?: let {
                    CrashlyticsFacade.reporter.logException(IllegalStateException("Area name missing"))
                    return null
                })
            }
            // read provider
            run {
                val p = JsonHelper.getObject(json, "provider")
                    ?: let {
                        CrashlyticsFacade.reporter.logException(IllegalStateException("provider missing"))
                        return null
                    }
                o.provider = Provider(
                    JsonHelper.getString(p, "id") ?: let {
                        CrashlyticsFacade.reporter.logException(IllegalStateException("Provider id missing"))
                        return null
                    },
                    JsonHelper.getString(p, "name") ?: let {
                        CrashlyticsFacade.reporter.logException(IllegalStateException("Provider name missing"))
                        return null
                    },
                    JsonHelper.getString(p, "url")
                )
            }
            // read alerts
            run {
                val a = JsonHelper.getArray(json, "alerts")
                    ?: let {
                        CrashlyticsFacade.reporter.logException(IllegalStateException("alerts missing"))
                        return null
                    }
                // An empty array counts as no report rather than an empty one.
                if (a.isEmpty()) {
                    // no alerts
                    return null
                }
                val alerts = mutableListOf<WeatherAlert>()
                // The list is assigned before it is filled, so alerts ends up holding every alert
                // that was added.
                o.alerts = alerts
                for (i in a) {
                    // Each entry must be a JSON object; any other element makes the cast throw.
                    val wa = WeatherAlert.Companion.readJson(locationId, i as JsonObject)
                    // Invalid and already expired alerts are dropped; if all are dropped, the
                    // report is still returned with empty lists.
                    if (wa == null || wa.isExpired) continue
                    alerts.add(wa)
                }
                // Sorted once at load time; the order does not change as alerts later expire.
                o.sortedAlerts = alerts.sortedWith(WeatherAlert.Companion.comparator)
            }
            return o
        }

    }

}
