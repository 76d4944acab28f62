/*
 * Checks that a selected location's forecast gets data from the local server. One test uses an
 * explicit loadWeatherTask, and the other uses auto update with a nowcasting provider set for
 * current weather. Both tests wait by polling: they idle the main looper and sleep 5 ms until a
 * condition holds or ten seconds pass. The provider id is set on WeatherManager itself, so the
 * second test clears it to null and disposes the location in finally, so that later tests do not
 * run with it.
 */
package yo.lib.mp.model.location.weather

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.weather.WeatherManager
import time.TimeUtils

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ForecastWeatherTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun loadWeatherTaskFillsTheLocationsForecast() {
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:658225").also { it.clientItem = "test" }))
        val location = Location(YoModel.locationManager, "test")
        location.select("gn:658225")
        val task = location.weather.forecast.loadWeatherTask(true, 0, true)
        val deadline = System.currentTimeMillis() + 10_000
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // One more idle after the loop lets work posted as the task finishes reach the forecast
        // before have() is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(location.weather.forecast.have())
    }

    /**
     * With Foreca Nowcasting for the current weather, the forecast's next hours come in the
     * nowcasting's quarter hours.
     */
    @Test
    fun forecaNowcastingFillsTheForecastsNextQuarterHours() {
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:658225").also { it.clientItem = "test" }))
        WeatherManager.setProviderId("current", "foreca-nowcasting")
        val location = Location(YoModel.locationManager, "test")
        try {
            location.select("gn:658225")
            location.weather.forecast.setAutoUpdate(true)
            val deadline = System.currentTimeMillis() + 10_000
            // Polling stops once a response has set lastResponseNowcastingProviderId, or after ten
            // seconds.
            while (location.weather.forecast.lastResponseNowcastingProviderId == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            val interval = checkNotNull(location.weather.forecast.findForecastIntervalForGmt(TimeUtils.now()))
            // 15 * 60_000 ms is one quarter hour, so the interval holding now must come from
            // nowcasting steps and not from longer forecast steps.
            assertEquals(15 * 60_000L, interval.end - interval.start)
        } finally {
            WeatherManager.setProviderId("current", null)
            location.dispose()
        }
    }
}
