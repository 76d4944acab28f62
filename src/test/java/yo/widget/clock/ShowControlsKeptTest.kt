/*
 * Drives the clock widget's configure screen through Robolectric and checks that turning "Show
 * controls" off ends up in the stored options JSON, as read by a fresh WidgetRepository. The setup
 * comes first: options and location info, then the host, then widget 23, which is registered,
 * saved and bound to ClockWidgetProvider so the configure screen opens on a widget it knows. After
 * that the test clicks the toggle, runs the activity to its end and polls the stored JSON.
 */
package yo.widget.clock

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import app.host3.Host
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.options.Options
import yo.widget.WidgetInfo
import yo.widget.WidgetRepository

/**
 * "Show controls" turned off on a placed widget's configure screen is in the stored options, so
 * the widget keeps it after a restart (a JVM of its own: the widget repository joins the options
 * of the first host in the process).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ShowControlsKeptTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun showControlsOffIsStored() {
        val app = RuntimeEnvironment.getApplication()
        YoModel.options = Options()
        YoModel.locationManager.start()
        // The place's location info is loaded through the local server before the widget that
        // names it is added.
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:2673730").also { it.clientItem = "test" }))
        Host.attachApplication(app)
        Host.onLoadFinished()
        Host.getModel().widgetManager.addWidget(WidgetInfo(23, 5, "gn:2673730"))
        Host.getModel().widgetManager.save()
        // Binding id 23 to the clock provider in the shadow AppWidgetManager makes it a widget the
        // launcher holds, which the configure intent then names.
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(23, ComponentName(app, ClockWidgetProvider::class.java))
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 23)
        val controller = Robolectric.buildActivity(ClockWidgetConfigurationActivity::class.java, intent).setup()
        // Idling the main looper lets the work posted during setup run before the click.
        shadowOf(Looper.getMainLooper()).idle()
        controller.get().findViewById<View>(R.id.show_controls).performClick()
        // The activity is taken through pause, stop and destroy before anything stored is read.
        controller.pause().stop().destroy()

        // what a new process reads
        val stored = WidgetRepository()
        // The write may land after destroy, so idleUntil rereads the stored JSON into the same
        // repository until widget 23 reports controls off.
        idleUntil { stored.also { it.readJson(YoModel.options.readStoredJson()) }.findWidget(23)?.isShowControls() == false }
        assertFalse(stored.findWidget(23)!!.isShowControls())
    }
}
