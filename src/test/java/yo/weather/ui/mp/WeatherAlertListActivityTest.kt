/*
 * Tests WeatherAlertListActivity and WeatherAlertActivity by seeding the weather cache directly:
 * the sample alerts JSON is wrapped as a "weather" object holding "alerts" and put as the download
 * result of a "current" weather request, and the CurrentWeatherRecord's alertReport is read back.
 * The list screen is opened with the place in the "locationId" extra. The tests check the row
 * count, that showing the list marks every alert read, that tapping a row starts the detail screen
 * with the alert's summary and instruction, that a row rebound to an alert without details starts
 * nothing, and that read flags come back after the options are reloaded.
 */
package yo.weather.ui.mp

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.options.Options
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.alert.WeatherAlertReport
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WeatherAlertListActivityTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun theListShowsTheAlertsAndATapOpensTheAlertWithItsDetails() {
        YoModel.locationManager.start()
        val id = "gn:524901"
        val request = LocationInfoRequest(id)
        request.clientItem = "test"
        local.run(LocationInfoLoadTask(request))
        // The "current" request is the key the seeded alerts are stored under and later looked up
        // by.
        val weatherRequest = YoModel.locationManager.createWeatherRequest(id, "current")
        val alerts = checkNotNull(WeatherAlertReport.SAMPLE_REPORT_JSON)
        // The alerts sit under "weather" as in a downloaded result; the record built from it
        // carries the alert report read next.
        WeatherManager.cache.putDownloadResult(weatherRequest, JsonObject(mapOf("weather" to JsonObject(mapOf("alerts" to alerts)))), null)
        // The cast expects a CurrentWeatherRecord for a "current" request; a record with no
        // alertReport fails checkNotNull.
        val report = checkNotNull((WeatherManager.cache.getRecord(weatherRequest, true) as CurrentWeatherRecord).alertReport)
        // At least one alert is unread before the screen opens, which is what gives the read check
        // after it meaning.
        assertTrue(report.haveUnread())

        val intent = Intent(RuntimeEnvironment.getApplication(), WeatherAlertListActivity::class.java).putExtra("locationId", id)
        val activity = Robolectric.buildActivity(WeatherAlertListActivity::class.java, intent).setup().get()
        // Idling runs the work the screen posted during setup before anything is checked.
        shadowOf(Looper.getMainLooper()).idle()

        // The list shows one row per alert in the report.
        assertEquals(report.alerts.size, activity.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        assertEquals("Волгоград", activity.findViewById<TextView>(R.id.title).text.toString())
        // getValue throws for an alert with no info entry, so every alert must have an entry, and
        // each entry must be marked read.
        assertTrue(report.alerts.all { WeatherManager.alertInfoSet.infos.getValue(it.id).isRead })

        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = list.adapter!!
        // The row is created and bound by hand with view type 0 instead of through layout.
        val row = adapter.createViewHolder(list, 0)
        // The position is looked up in sortedAlerts, so the test takes the adapter's rows to be in
        // that order.
        adapter.bindViewHolder(row, report.sortedAlerts.indexOfFirst { it.id == "3" })
        row.itemView.performClick()
        // nextStartedActivity is null when the tap started nothing, which fails checkNotNull.
        val detailIntent = checkNotNull(shadowOf(activity).nextStartedActivity)
        // The detail screen is built from exactly the intent the tap produced.
        val detail = Robolectric.buildActivity(WeatherAlertActivity::class.java, detailIntent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val detailList = detail.findViewById<RecyclerView>(R.id.recyclerView)
        val detailRow = detailList.adapter!!.createViewHolder(detailList, 0)
        // Position 0 of the detail list is the row holding the details and instruction views.
        detailList.adapter!!.bindViewHolder(detailRow, 0)
        val alert = report.alerts.first { it.id == "3" }
        // The details view shows the alert's summary text.
        assertEquals(alert.summary, detailRow.itemView.findViewById<TextView>(R.id.details).text.toString())
        assertEquals(alert.instruction, detailRow.itemView.findViewById<TextView>(R.id.instruction).text.toString())
    }

    /** A row recycled from an alert with details to one without does nothing when tapped. */
    @Test
    fun aRecycledRowBoundToAnAlertWithoutDetailsOpensNothingOnTap() {
        YoModel.locationManager.start()
        val id = "gn:524901"
        local.run(LocationInfoLoadTask(LocationInfoRequest(id).also { it.clientItem = "test" }))
        val weatherRequest = YoModel.locationManager.createWeatherRequest(id, "current")
        val alerts = checkNotNull(WeatherAlertReport.SAMPLE_REPORT_JSON)
        WeatherManager.cache.putDownloadResult(weatherRequest, JsonObject(mapOf("weather" to JsonObject(mapOf("alerts" to alerts)))), null)
        val report = checkNotNull((WeatherManager.cache.getRecord(weatherRequest, true) as CurrentWeatherRecord).alertReport)
        val intent = Intent(RuntimeEnvironment.getApplication(), WeatherAlertListActivity::class.java).putExtra("locationId", id)
        val activity = Robolectric.buildActivity(WeatherAlertListActivity::class.java, intent).setup().get()
        val deadline = System.currentTimeMillis() + 10_000
        // The list comes once the host has loaded, which may take a few passes of the looper.
        while (activity.findViewById<RecyclerView>(R.id.recyclerView)?.adapter == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }

        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = list.adapter!!
        val row = adapter.createViewHolder(list, 0)
        // Alert 3 opens a detail screen in the previous test, so the row carries a working tap
        // before it is rebound.
        adapter.bindViewHolder(row, report.sortedAlerts.indexOfFirst { it.id == "3" })
        // alert 9 has neither a description nor an instruction
        adapter.bindViewHolder(row, report.sortedAlerts.indexOfFirst { it.id == "9" })
        row.itemView.performClick()
        // A null here means the rebinding left no click from alert 3 behind.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun theAlertsReadStayReadAfterARestart() {
        // Options are created and loaded first, as at a start of the app, so the reload at the end
        // repeats the same sequence.
        YoModel.options = Options()
        local.run(checkNotNull(YoModel.options.loadTask))
        YoModel.locationManager.start()
        val id = "gn:524901"
        local.run(LocationInfoLoadTask(LocationInfoRequest(id).also { it.clientItem = "test" }))
        val weatherRequest = YoModel.locationManager.createWeatherRequest(id, "current")
        val alerts = checkNotNull(WeatherAlertReport.SAMPLE_REPORT_JSON)
        WeatherManager.cache.putDownloadResult(weatherRequest, JsonObject(mapOf("weather" to JsonObject(mapOf("alerts" to alerts)))), null)
        val report = checkNotNull((WeatherManager.cache.getRecord(weatherRequest, true) as CurrentWeatherRecord).alertReport)
        val intent = Intent(RuntimeEnvironment.getApplication(), WeatherAlertListActivity::class.java).putExtra("locationId", id)
        val activity = Robolectric.buildActivity(WeatherAlertListActivity::class.java, intent).setup().get()
        val deadline = System.currentTimeMillis() + 10_000
        // The list comes once the host has loaded, which may take a few passes of the looper.
        while (activity.findViewById<RecyclerView>(R.id.recyclerView) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }

        // a new process starts with no alert seen and reads the stored options
        WeatherManager.alertInfoSet.readAlertsJson(JsonObject(emptyMap()))
        YoModel.options = Options()
        local.run(checkNotNull(YoModel.options.loadTask))
        // The ?. and == true treat an alert with no info entry as unread instead of throwing, as
        // getValue would.
        assertTrue(report.alerts.all { WeatherManager.alertInfoSet.infos[it.id]?.isRead == true })
    }
}
