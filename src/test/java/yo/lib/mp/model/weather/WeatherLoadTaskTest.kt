/*
 * Checks how WeatherLoadTask uses WeatherManager.cache with the local server. A current-weather
 * answer is cached and reused, fetched again once the clock passes its expiry, and a server error
 * reaches both the task and the cached record. The @Before purge empties the shared cache, so the
 * local server's counts start from this class's own requests.
 */
package yo.lib.mp.model.weather

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import time.TimeUtils
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WeatherLoadTaskTest {
    @get:Rule
    val local = LocalServerRule()

    /** Other tests of this JVM (the places list) load these places' weather too. */
    @Before
    fun emptyTheCache() {
        WeatherManager.cache.purge(-1)
    }

    /**
     * Each call builds a new request, and the cache is read with such a copy rather than with the
     * loaded instance.
     */
    private fun request(locationId: String = "gn:2643743"): WeatherRequest {
        val request = WeatherRequest(locationId, "current")
        request.clientItem = "test"
        return request
    }

    @Test
    fun weatherIsCachedUntilItExpires() {
        local.run(WeatherLoadTask(request()))
        val record = WeatherManager.cache.getRecord(request(), true) as CurrentWeatherRecord
        assertFalse(record.weather.temperature.value.isNaN())
        assertEquals(1, local.server.weatherRequestCounts["current"])

        // The second run is answered from the cache, so the server count stays at 1.
        local.run(WeatherLoadTask(request()))
        assertEquals(1, local.server.weatherRequestCounts["current"])

        // Moving the clock 16 minutes on puts the record past its expiry, so the third run
        // downloads again. The override is set back to 0 in finally so that later tests see the
        // real clock.
        TimeUtils.setCurrentTime(TimeUtils.now() + 16 * 60 * 1000L)
        try {
            local.run(WeatherLoadTask(request()))
        } finally {
            TimeUtils.setCurrentTime(0L)
        }
        assertEquals(2, local.server.weatherRequestCounts["current"])
    }

    @Test
    fun serverErrorReachesTheCaller() {
        // Every /weather request to the local server fails from here on.
        local.server.failingPaths.add("/weather")
        // Another place than the cache test's, so no cached record answers first.
        val task = WeatherLoadTask(request("gn:2988507"))
        local.run(task)
        assertNotNull(task.error)
        // The error is stored on the cached record too, not only on the task.
        assertTrue(WeatherManager.cache.getRecord(request("gn:2988507"), true)?.error != null)
    }
}
