/*
 * Runs location lookups against the local server. They cover a name suggestion, IP detection
 * through the location manager, and a second download of a cached place's info when a new digest
 * is passed to the info downloader. The manager is started before its tasks or downloader are
 * used. The last test idles the main looper in a loop, so that posted work can run, and then
 * checks both the info's change event and its new time zone.
 */
package yo.lib.mp.model.location

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocationSearchTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun searchByNameGivesMatchingPlaces() {
        val task = LocationSuggestionTask("par")
        local.run(task)
        assertTrue(task.isSuccess)
        // The local server answers "par" with a single place, which is checked both by id and by
        // its display text.
        assertEquals(listOf("gn:2988507"), task.items.map { it.locationId })
        assertEquals("Paris, Ile-de-France, France", task.items[0].value)
    }

    @Test
    fun detectingByIpGivesALocation() {
        val manager = YoModel.locationManager
        manager.start()
        val task = manager.startIpLocationDetectTask()
        local.run(task)
        assertTrue(task.isSuccess)
        val info = checkNotNull(task.info)
        // A detected place carries a "gn:" id, a name and a time zone that is a number.
        assertTrue(info.id.startsWith("gn:"))
        assertTrue(info.name.isNotEmpty())
        assertTrue(!info.timeZone.isNaN())
    }

    /**
     * A weather answer whose location digest differs from the stored one has the place's info
     * downloaded again (WeatherResponseMonitor), here the built-in London of summer time (01:00)
     * where the server now gives 0:00.
     */
    @Test
    fun aPlacesInfoIsDownloadedAgainWhenItsDigestChanged() {
        val manager = YoModel.locationManager
        manager.start()
        // the model's own downloader (a host's hands the same request to a worker)
        manager.setInfoDownloader(SimpleLocationInfoDownloader())
        // The cached info starts at a time zone of 1, so a reading of 0 later can only come from
        // the new download.
        val london = LocationInfoCache.get("gn:2643743")
        assertEquals(1f, london.timeZone)
        var changed = false
        london.onChange.add { changed = true }
        manager.getInfoDownloader().download("gn:2643743", "newDigestReceivedWithWeather")
        // The loop stops at the change event or after ten seconds, so a download that never lands
        // fails on the asserts below instead of hanging the test.
        val deadline = System.currentTimeMillis() + 10_000
        while (!changed && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertEquals(0f, london.timeZone)
        assertTrue(changed)
    }
}
