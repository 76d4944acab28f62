/*
 * Loads the cached current-weather record for one location asynchronously and publishes its whole
 * alert report through alertReportSignal, with the report area's name in subtitle. It then marks
 * every alert in the report that has not expired as read. The disposed flag is shared with the
 * cache callback, so a reply that arrives after onDispose changes nothing.
 */
package app.weather.settings

import app.services.CrashlyticsFacade

import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.ui.ViewModel

import i18n.Localizer

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.alert.WeatherAlertReport
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

class WeatherAlertsPanel : ViewModel() {
    private var locationId: String? = null
    private var disposed = false

    val alertReportSignal = MotionSignal<WeatherAlertReport?>()

    val title = Localizer.get("Weather Alerts")

    val subtitle = ObservableValue<String?>(null)

    override fun onDispose() {
        disposed = true
    }

    fun load(locationId: String) {
        this.locationId = locationId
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
                val report = (weatherCacheRecord as CurrentWeatherRecord).alertReport
                // Dispatched before the null check, so listeners also receive null when the record
                // has no report.
                alertReportSignal.dispatch(report) // report can be null
                if (report == null) {
                    CrashlyticsFacade.reporter.reportException(IllegalStateException("alertReport is null"))
                    return
                }

                subtitle.value = report.area.name
                // mark items as read

                val alertInfoSet = WeatherManager.getAlertInfoSet()
                for (alert in report.alerts) {
                    // Expired alerts are skipped and their read state is left unchanged.
                    if (alert.isExpired) continue
                    // Throws IllegalStateException if an alert that has not expired has no info
                    // entry. This stops the loop, leaving later alerts unread and the set not
                    // applied.
                    val alertInfo = checkNotNull(alertInfoSet.infos[alert.id])
                    alertInfo.isRead = true
                    alertInfo.apply()
                }
                // The set is applied once, after every alert's own info has been applied.
                alertInfoSet.apply()
            }
        })
    }
}
