/*
 * Builds the menus by hand, with no activity. Each test waits for the host's load, selects the
 * home location and gives a new MenuViewModel that location's cached info. The model's entries are
 * read from items, and the surprise entries from controller.items. The first test refreshes once
 * without and once with landscape support and compares the two surprise lists. The second sets
 * mode 2 and reads items with no further refresh.
 */
package app.host

import android.os.Looper
import app.host3.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCache

/**
 * The overflow menu lists its entries for the home location, and the surprise menu follows the
 * landscape: fiesta and amelie only over a landscape scene.
 */
@RunWith(RobolectricTestRunner::class)
class MenuViewModelTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun buildsTheMenusOfTheHomeLocation() {
        selectHomeOnceLoaded()
        val model = MenuViewModel()
        model.locationInfo = LocationInfoCache.get(YoModel.locationManager.resolveHomeId())
        model.refresh()
        val ids = model.items.map { it.id }
        assertTrue(ids.containsAll(listOf("settings", "weather", "landscape", "help")))
        val surprises = model.controller.items.map { it.id }
        // Without landscape support football is listed but fiesta is not.
        assertTrue("football" in surprises && "fiesta" !in surprises)

        model.isLandscapeSupported = true
        model.refresh()
        val withScene = model.controller.items.map { it.id }
        // subList takes football and the two entries after it, so fiesta and amelie must follow
        // football directly and in that order; if football were among the last two entries,
        // subList would throw instead of failing the assertion.
        val football = withScene.indexOf("football")
        assertEquals(listOf("football", "fiesta", "amelie"), withScene.subList(football, football + 3))
    }

    @Test
    fun modeTwoListsReportWeather() {
        selectHomeOnceLoaded()
        val model = MenuViewModel()
        model.locationInfo = LocationInfoCache.get(YoModel.locationManager.resolveHomeId())
        model.mode = 2
        assertTrue("report_weather" in model.items.map { it.id })
    }

    /**
     * Spins the main looper in 5 ms steps for at most 20 seconds while the host loads. Past the
     * deadline it selects the location anyway, and the assertions that follow then fail.
     */
    private fun selectHomeOnceLoaded() {
        val deadline = System.currentTimeMillis() + 20_000
        while (!Host.isLoadFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        YoModel.locationManager.selectLocation("#home", true)
    }
}
