/*
 * Checks that current weather, for a place with a chosen station and a provider chosen for every
 * place, is downloaded and then not downloaded again while auto update keeps running. The station
 * is set on the cached info and applied before the location selects the place. The test first
 * polls until current weather is present and reads the local server's download count for
 * "current". It then idles the main looper through fifty more steps of 100 ms and expects the
 * count to be unchanged. The finally block clears the provider and disposes the location.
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
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.weather.WeatherManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WeatherUpdaterTest {
    @get:Rule
    val local = LocalServerRule()

    /**
     * A provider chosen for every place and a station chosen for this one: the current weather is
     * downloaded from them and then kept, as each record answers the request it was made for.
     */
    @Test
    fun chosenProviderAndStationAreNotDownloadedAgain() {
        val id = "gn:3435910"
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest(id).also { it.clientItem = "test" }))
        val info = LocationInfoCache.get(id)
        info.stationInfo = StationInfo.fromJson(JsonHelper.parseObject("""{"id":"BUEN","type":"metar"}"""))
        info.apply()
        WeatherManager.setProviderId("current", "metar")
        val location = Location(YoModel.locationManager, "test")
        try {
            location.select(id)
            location.weather.current.isAutoUpdate = true
            val deadline = System.currentTimeMillis() + 20_000
            while (!location.weather.current.have() && System.currentTimeMillis() < deadline) {
                // idleFor moves the looper's clock on by 100 ms each pass, so scheduled updates
                // come due without waiting that long in real time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(10)
            }
            assertTrue(location.weather.current.have())
            // The count is read after the first weather arrives, so only a later download could
            // change it.
            val downloads = local.server.weatherRequestCounts["current"]
            // Fifty steps of 100 ms move the looper's clock on by five seconds, giving auto update
            // time to fire again.
            repeat(50) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(10)
            }
            assertEquals(downloads, local.server.weatherRequestCounts["current"])
        } finally {
            WeatherManager.setProviderId("current", null)
            location.dispose()
        }
    }
}
