/*
 * Checks the widget settings screen against widgets registered with the host's widget manager and
 * created through its widget helper. In the first test the widget exists before the screen opens.
 * The screen's location text must match the cached location info's formatted title, and clicking
 * the controls switch must turn showing controls off on that same WidgetInfo. In the second test
 * the screen is already open when a widget is added. The screen must then hide its no-widgets view
 * and show the new widget's location.
 */
package yo.host.ui.options

import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import app.host3.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.options.Options
import yo.widget.WidgetInfo

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WidgetSettingsActivityTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun showsThePlacedWidgetAndSavesItsControlsSwitch() {
        YoModel.options = Options()
        YoModel.locationManager.start()
        // Loading the info puts the location in LocationInfoCache, which the assertion reads with
        // a non-null assertion that throws if it is missing.
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:2761369").also { it.clientItem = "test" }))
        Host.attachApplication(RuntimeEnvironment.getApplication())
        // Unlike the other screen tests, this calls onLoadFinished without the isLoadFinished
        // guard.
        Host.onLoadFinished()
        val info = WidgetInfo(7, 1, "gn:2761369")
        // The same two numbers, 7 and 1, go to createWidget below in swapped order, which pairs
        // the created widget with this info.
        Host.getModel().widgetManager.addWidget(info)
        Host.shared.widgetHelper.createWidget(RuntimeEnvironment.getApplication(), 1, 7)
        val activity = Robolectric.buildActivity(WidgetSettingsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LocationInfoCache.get("gn:2761369")!!.formatTitle(), activity.findViewById<TextView>(R.id.widget_location).text.toString())

        activity.findViewById<CompoundButton>(R.id.show_controls).performClick()

        // The same info object given to the manager is read back, so the switch must write to it
        // directly.
        assertFalse(info.isShowControls())
    }

    @Test
    fun aWidgetPlacedFromTheOpenScreenShowsThere() {
        YoModel.options = Options()
        YoModel.locationManager.start()
        // Loading this location first gives the screen a cached title to show once the widget
        // appears.
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:2643743").also { it.clientItem = "test" }))
        Host.attachApplication(RuntimeEnvironment.getApplication())
        Host.onLoadFinished()
        val activity = Robolectric.buildActivity(WidgetSettingsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        // the launcher places the pinned widget
        Host.getModel().widgetManager.addWidget(WidgetInfo(8, 1, "gn:2643743"))
        // The screen is already resumed when the widget is added.
        Host.shared.widgetHelper.createWidget(RuntimeEnvironment.getApplication(), 1, 8)

        // The looper is not idled after createWidget, so the screen is expected to update during
        // that call.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.no_widgets).visibility)
        assertEquals(LocationInfoCache.get("gn:2643743")!!.formatTitle(), activity.findViewById<TextView>(R.id.widget_location).text.toString())
    }
}
