package ui

import android.app.AlertDialog
import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import core.Platform
import i18n.Localizer
import time.TimeUtils
import yo.host.worker.ReportWeatherWorker
import yo.host.worker.WeatherReportData
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.weather.UserWeather
import yo.lib.mp.model.weather.WeatherManager

/**
 * The weather types to pick the weather the user sees at [locationId]: at the home the pick becomes
 * the user weather that the landscape shows, and a report of it is queued for the weather server.
 */
class ReportWeatherDialog(private val context: Context, private val locationId: String) {
    fun show() {
        val day = !LocationInfoCache.get(locationId).isNightAtGmt(TimeUtils.currentTime())
        val items = WEATHER_IDS.map { WeatherTypeItem(it).apply { updateIconResId(day) } }
        val adapter = WeatherItemsAdapter(items)
        val list = RecyclerView(context)
        list.layoutManager = GridLayoutManager(context, 4)
        val dialog = AlertDialog.Builder(context).setTitle(Localizer.translate("Report Weather")).setView(list).create()
        adapter.itemClickListener = { item ->
            dialog.dismiss()
            Platform.modelThreadController.post { report(item.id) }
        }
        list.adapter = adapter
        dialog.show()
    }

    private fun report(weatherId: String) {
        // The user weather is the home's: a report for another place is sent and not shown.
        val userWeather = if (locationId == YoModel.locationManager.resolveHomeId()) WeatherManager.userWeather else UserWeather()
        userWeather.selectWeatherId(weatherId)
        userWeather.apply()
        val position = LocationInfoCache.get(locationId).earthPosition
        val values = mapOf("lat" to position.getLatitude(), "lon" to position.getLongitude(), "weather" to weatherId)
        // The report is worth sending while the user weather stands.
        ReportWeatherWorker.enqueueReport(context, WeatherReportData(userWeather.gmtObserved, userWeather.expirationAgeMs, values))
    }

    companion object {
        private val WEATHER_IDS = listOf("clear", "partlyCloudy", "overcast", "rain", "thunderstorm", "snowAndRain", "snow")
    }
}
