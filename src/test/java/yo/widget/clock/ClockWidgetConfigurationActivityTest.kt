package yo.widget.clock

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import app.host3.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
        Host.getModel().widgetManager.addWidget(WidgetInfo(21, 5, "gn:2673730"))
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 21)
        val controller = Robolectric.buildActivity(ClockWidgetConfigurationActivity::class.java, intent).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val activity = controller.get()

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(21, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertNotNull(Host.widgetHelper.getController(21))
        assertEquals(LocationInfoCache.get("gn:2673730")!!.formatTitle(), activity.findViewById<TextView>(R.id.widget_location).text.toString())
        controller.pause().stop().destroy()
        Host.widgetHelper.getController(21)?.dispose()
        Host.widgetHelper.removeController(21)
    }
}
