/*
 * Exercises ClockWidgetConfigurationActivity with Host attached to the plain test application and
 * marked loaded by hand. A widget already registered in the widget manager is accepted with
 * RESULT_OK and its place is shown; toggling "show controls" twice hides and then shows the
 * rendered buttons; a launch without a widget id finishes cancelled; and a screen closed before
 * Host's load finishes still reaches destroyed. Tests that end with a widget controller dispose of
 * it and remove it from Host.widgetHelper, which is shared by the whole process.
 */
package yo.widget.clock

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.host3.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.options.Options
import yo.widget.WidgetInfo

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ClockWidgetConfigurationActivityTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun launcherPlacedWidgetIsAcceptedAndShown() {
        YoModel.options = Options()
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:2673730").also { it.clientItem = "test" }))
        Host.attachApplication(RuntimeEnvironment.getApplication())
        Host.onLoadFinished()
        // Registers widget id 21 for the place before the screen opens, so the screen finds an
        // existing widget.
        Host.getModel().widgetManager.addWidget(WidgetInfo(21, 5, "gn:2673730"))
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 21)
        val controller = Robolectric.buildActivity(ClockWidgetConfigurationActivity::class.java, intent).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val activity = controller.get()

        // The default -1 makes a result without the widget id extra fail.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(21, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        // Accepting the widget has created a controller for id 21.
        assertNotNull(Host.widgetHelper.getController(21))
        // The place field shows the cached info's formatted title.
        assertEquals(LocationInfoCache.get("gn:2673730")!!.formatTitle(), activity.findViewById<TextView>(R.id.widget_location).text.toString())
        controller.pause().stop().destroy()
        // Disposing and removing the controller keeps id 21 from staying in the shared widget
        // helper.
        Host.widgetHelper.getController(21)?.dispose()
        Host.widgetHelper.removeController(21)
    }

    @Test
    fun showControlsOffHidesTheWidgetsButtons() {
        val app = RuntimeEnvironment.getApplication()
        YoModel.options = Options()
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:2673730").also { it.clientItem = "test" }))
        Host.attachApplication(app)
        Host.onLoadFinished()
        Host.getModel().widgetManager.addWidget(WidgetInfo(22, 5, "gn:2673730"))
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        // Binding the id to the clock provider gives getViewFor a rendered view to read.
        manager.bindAppWidgetId(22, ComponentName(app, ClockWidgetProvider::class.java))
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 22)
        // Each call opens a fresh screen on the same intent, taps show_controls once and closes
        // it; idling after the close lets the widget redraw before the checks.
        fun toggleShowControls() {
            val controller = Robolectric.buildActivity(ClockWidgetConfigurationActivity::class.java, intent).setup()
            shadowOf(Looper.getMainLooper()).idle()
            controller.get().findViewById<View>(R.id.show_controls).performClick()
            controller.pause().stop().destroy()
            shadowOf(Looper.getMainLooper()).idle()
        }

        toggleShowControls()
        assertEquals(View.GONE, manager.getViewFor(22).findViewById<View>(R.id.btn_refresh).visibility)
        assertEquals(View.GONE, manager.getViewFor(22).findViewById<View>(R.id.btn_configuration).visibility)
        // A second toggle must bring both buttons back.
        toggleShowControls()
        assertEquals(View.VISIBLE, manager.getViewFor(22).findViewById<View>(R.id.btn_refresh).visibility)
        assertEquals(View.VISIBLE, manager.getViewFor(22).findViewById<View>(R.id.btn_configuration).visibility)
        Host.widgetHelper.getController(22)?.dispose()
        Host.widgetHelper.removeController(22)
    }

    @Test
    fun startedWithoutAWidgetIdTheScreenClosesCancelled() {
        YoModel.options = Options()
        Host.attachApplication(RuntimeEnvironment.getApplication())
        Host.onLoadFinished()
        // The intent carries no EXTRA_APPWIDGET_ID.
        val controller = Robolectric.buildActivity(ClockWidgetConfigurationActivity::class.java, Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)).setup()

        // The screen has already finished by the end of setup.
        assertTrue(controller.get().isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).resultCode)
        controller.pause().stop().destroy()
    }

    @Test
    fun stoppedBeforeTheHostIsReadyTheScreenStops() {
        YoModel.options = Options()
        Host.attachApplication(RuntimeEnvironment.getApplication())
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 23)
        // Host.onLoadFinished is never called in this test.
        val controller = Robolectric.buildActivity(ClockWidgetConfigurationActivity::class.java, intent).setup()

        controller.pause().stop().destroy()
        // Destroy completes even though Host never became ready.
        assertTrue(controller.get().isDestroyed)
    }
}
