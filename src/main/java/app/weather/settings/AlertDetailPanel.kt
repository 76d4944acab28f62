/*
 * Loads the cached current-weather record for one location asynchronously, picks the alert with
 * the requested id out of its alert report, and marks that alert read. Results reach the UI in two
 * ways: the report goes out through alertReportSignal and the report area's name goes into
 * subtitle. The disposed flag is shared with the cache callback, so a reply that arrives after
 * onDispose changes nothing. The alert property is set before the signal fires.
 */
package app.weather.settings

import app.services.CrashlyticsFacade

import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.ui.ViewModel

import i18n.Localizer

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.alert.WeatherAlert
import yo.lib.mp.model.weather.alert.WeatherAlertReport
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

class AlertDetailPanel : ViewModel() {
    private var locationId: String? = null
    private var alertId: String? = null
    var alert: WeatherAlert? = null
        private set
    /**
     * Set only by onDispose and read at the top of the cache callback.
     */
    private var disposed = false

    /**
     * Fires once per load reply that has a record. The value is that record's report and may be
     * null.
     */
    val alertReportSignal = MotionSignal<WeatherAlertReport?>()

    val title = Localizer.get("Weather Alerts")

    /**
     * Cleared at the start of every reply and set again only when the reply carries a report.
     */
    val subtitle = ObservableValue<String?>(null)

    override fun onDispose() {
        disposed = true
    }

    fun load(locationId: String, alertId: String) {
        this.locationId = locationId
        this.alertId = alertId
        val locationManager = YoModel.locationManager
        val request = locationManager.createWeatherRequest(locationId, "current")
        val cache = WeatherManager.getCache()
        cache.asyncRequestRecord(request, object : WeatherCacheRecord.Callback {
            override fun run(weatherCacheRecord: WeatherCacheRecord?) {
                if (disposed) return
                subtitle.value = null
                if (weatherCacheRecord == null) {
                    CrashlyticsFacade.reporter.reportException(IllegalStateException("record is null"))
                    return
                }
                // The cast assumes a "current" request always yields a CurrentWeatherRecord. Any
                // other record type throws ClassCastException here.
                val report = (weatherCacheRecord as CurrentWeatherRecord).alertReport
                // Null when there is no report or no alert has this id. If ids repeat, find keeps
                // the first match.
                val alert = report?.alerts?.find { it.id == alertId }
                // Assigned before the dispatch so that signal listeners reading alert see the
                // alert matched for this report.
                this@AlertDetailPanel.alert = alert
                
                alertReportSignal.dispatch(report) // report can be null
                if (report == null) {
                    CrashlyticsFacade.reporter.reportException(IllegalStateException("alertReport is null"))
                    return
                }

                subtitle.value = report.area.name
                // mark as read

                val alertInfoSet = WeatherManager.getAlertInfoSet()
                // Read-marking is skipped when the requested alert id has no entry in the info set. That
                // holds even if the id is not in the report.
                val alertInfo = alertInfoSet.infos[alertId] ?: return
                alertInfo.isRead = true
                // The alert's own info is applied first, then the whole set.
                alertInfo.apply()
                alertInfoSet.apply()
            }
        })
    }
}
