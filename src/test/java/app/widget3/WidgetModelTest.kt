/*
 * Loads and selects one location in the app, then builds two WidgetModels: one on that same id and
 * one on the "#home" id. It checks that only the first counts as the current non-home location.
 * The looper is idled after both models exist so their setup has run, and both are disposed at the
 * end.
 */
package app.widget3

import android.os.Looper
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.widget.WidgetInfo

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WidgetModelTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun widgetOnTheAppsSelectedCityIsTheCurrentNonHomeOne() {
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:3067696").also { it.clientItem = "test" }))
        YoModel.locationManager.selectLocation("gn:3067696")
        val city = WidgetModel(WidgetInfo(1, 1, "gn:3067696"))
        val home = WidgetModel(WidgetInfo(2, 1, "#home"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(city.isCurrentNonHomeLocation())
        assertFalse(home.isCurrentNonHomeLocation())
        city.dispose()
        home.dispose()
    }
}
