package clockwidget

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.host3.Host
import java.text.DateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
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
class ClockWidgetControllerTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun clockWidgetShowsTodayAndItsLocation() {
        YoModel.options = Options()
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:756135").also { it.clientItem = "test" }))
        val context = RuntimeEnvironment.getApplication()
        Host.attachApplication(context)
        Host.onLoadFinished()
        Host.getModel().widgetManager.addWidget(WidgetInfo(12, 5, "gn:756135"))
        val controller = Host.shared.widgetHelper.createWidget(context, 5, 12)!!

        val view = controller.createRemoteViews()!!.apply(context, FrameLayout(context))

        assertEquals(DateFormat.getDateInstance(DateFormat.FULL).format(Date()), view.findViewById<TextView>(R.id.date).text.toString())
        assertEquals(LocationInfoCache.get("gn:756135")!!.formatTitle(), view.findViewById<TextView>(R.id.location_name).text.toString())
        // No calendar app is installed here, so the date takes no tap.
        assertFalse(view.findViewById<View>(R.id.date).hasOnClickListeners())
    }

    /** A tap on the date opens the calendar app where it is installed. */
    @Test
    fun dateTapOpensTheCalendar() {
        YoModel.options = Options()
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:756135").also { it.clientItem = "test" }))
        val context = RuntimeEnvironment.getApplication()
        val calendar = ComponentName("com.google.android.calendar", "com.android.calendar.LaunchActivity")
        shadowOf(context.packageManager).addActivityIfNotPresent(calendar)
        shadowOf(context.packageManager).addIntentFilterForActivity(calendar, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        Host.attachApplication(context)
        Host.onLoadFinished()
        Host.getModel().widgetManager.addWidget(WidgetInfo(16, 5, "gn:756135"))
        val controller = Host.shared.widgetHelper.createWidget(context, 5, 16)!!

        controller.createRemoteViews()!!.apply(context, FrameLayout(context)).findViewById<View>(R.id.date).performClick()

        assertEquals(calendar, shadowOf(context).nextStartedActivity?.component)
    }
}
