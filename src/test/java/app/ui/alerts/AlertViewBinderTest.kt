/*
 * Loads location info for one place through a local server rule and reads the sample alert report.
 * It binds alert "10" into an inflated alert_item view and checks the title, the active indicator
 * and the "LIVE — " description. It then builds a one-alert report that began an hour ago and ends
 * three days ahead, and checks the format of its time-range text with a regex. The location
 * manager is started and the location info is loaded before any report is read.
 */
package app.ui.alerts

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.weather.settings.WeatherAlertItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.weather.alert.WeatherAlertReport
import rs.lib.mp.json.JsonHelper
import time.TimeUtils

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AlertViewBinderTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun anAlertInForceShowsLiveWithItsEnd() {
        YoModel.locationManager.start()
        val id = "gn:2988507"
        val request = LocationInfoRequest(id)
        request.clientItem = "test"
        // Loads the location info for the same id the reports are read for.
        local.run(LocationInfoLoadTask(request))
        val report = checkNotNull(WeatherAlertReport.readJson(id, WeatherAlertReport.SAMPLE_REPORT_JSON))
        val item = WeatherAlertItem(report.alerts.first { it.id == "10" })
        // Inflated with no parent view.
        val view = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.alert_item, null)

        AlertViewBinder.bindAlert(view, item)

        assertEquals("Ветер", view.findViewById<TextView>(R.id.title).text.toString())
        // Alert "10" is in force, so its active indicator shows.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.activeIndicator).visibility)
        assertTrue(view.findViewById<TextView>(R.id.description).text.startsWith("LIVE \u2014 "))

        // an end days ahead: its date and its time as the app writes them ("Dec 18, 2:37 pm")
        val now = TimeUtils.currentTime()
        // The onset is an hour ago and the end is 3 × 86,400,000 ms ahead, so the alert is in
        // force and ends days later.
        val json = """{"area":{"name":"Paris"},"provider":{"id":"local","name":"Local"},"alerts":[{"id":"1","title":"Rain","severity":"moderate",""" +
            """"onset":"${TimeUtils.formatGmt(now - 3_600_000L)}","ends":"${TimeUtils.formatGmt(now + 3 * 86_400_000L)}"}]}"""
        val text = WeatherAlertItem(checkNotNull(WeatherAlertReport.readJson(id, JsonHelper.parseObject(json))).alerts.first()).getTimeRangeText()
        // The regex takes a three-letter month, a day, an hour and minutes, and an optional am or
        // pm, so it matches either clock; the text is also the failure message.
        assertTrue(text, Regex("LIVE \u2014 [A-Z][a-z]{2} \\d{1,2}, \\d{1,2}:\\d\\d( am| pm)?").matches(text))
    }
}
