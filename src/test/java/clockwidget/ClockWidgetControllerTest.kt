/*
 * Three tests each build a clock widget through Host's widget helper for one loaded location and
 * inflate its RemoteViews. The first checks the full date of today, the location title, and that
 * the date has no click listener when no calendar activity is installed. The second registers an
 * activity that answers ACTION_VIEW and checks that a click on the date starts it. The third
 * changes the default time zone, broadcasts ACTION_TIMEZONE_CHANGED, and checks the date in the
 * new zone. Every test resets Options, starts the location manager, loads the location, attaches
 * Host and reports load finished before it adds a WidgetInfo and creates the controller.
 */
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
import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import java.util.TimeZone
import org.robolectric.Robolectric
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
        // the device's clock, which the widget's TextClocks read
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        YoModel.options = Options()
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:756135").also { it.clientItem = "test" }))
        val context = RuntimeEnvironment.getApplication()
        Host.attachApplication(context)
        Host.onLoadFinished()
        // WidgetInfo takes 12 then 5, and createWidget takes 5 then 12: the same two numbers in
        // swapped order. Each test uses its own first number (12, 16, 18) together with 5.
        Host.getModel().widgetManager.addWidget(WidgetInfo(12, 5, "gn:756135"))
        val controller = Host.shared.widgetHelper.createWidget(context, 5, 12)!!

        val view = controller.createRemoteViews()!!.apply(context, FrameLayout(context))

        // The expected value is formatted with DateFormat.FULL in the default locale and time zone
        // for the current moment.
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
        // Registers the activity and an ACTION_VIEW filter with the default category, so a view
        // intent resolves to it in Robolectric's package manager.
        shadowOf(context.packageManager).addActivityIfNotPresent(calendar)
        shadowOf(context.packageManager).addIntentFilterForActivity(calendar, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        Host.attachApplication(context)
        Host.onLoadFinished()
        Host.getModel().widgetManager.addWidget(WidgetInfo(16, 5, "gn:756135"))
        val controller = Host.shared.widgetHelper.createWidget(context, 5, 16)!!

        controller.createRemoteViews()!!.apply(context, FrameLayout(context)).findViewById<View>(R.id.date).performClick()

        // If nothing was started, nextStartedActivity is null, the safe call yields null, and the
        // comparison fails.
        assertEquals(calendar, shadowOf(context).nextStartedActivity?.component)
    }

    /** The device's time zone changes to one a day ahead: the date line follows it, as the time does. */
    @Test
    fun theDateFollowsTheDevicesNewTimeZone() {
        val zone = TimeZone.getDefault()
        // UTC−11 and UTC+14 are 25 hours apart, so the local date in the second zone is always
        // later than in the first.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Pago_Pago"))
        try {
            SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
            YoModel.options = Options()
            YoModel.locationManager.start()
            local.run(LocationInfoLoadTask(LocationInfoRequest("gn:756135").also { it.clientItem = "test" }))
            val context = RuntimeEnvironment.getApplication()
            Host.attachApplication(context)
            Host.onLoadFinished()
            Host.getModel().widgetManager.addWidget(WidgetInfo(18, 5, "gn:756135"))
            val controller = Host.shared.widgetHelper.createWidget(context, 5, 18)!!
            // The views are applied into a set-up Activity and set as its content, so they are
            // attached to a window and their TextClocks can receive the time zone broadcast.
            val launcher = Robolectric.buildActivity(Activity::class.java).setup().get()
            val view = controller.createRemoteViews()!!.apply(launcher, FrameLayout(launcher))
            launcher.setContentView(view)

            TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"))
            // The broadcast carries the new zone id, and the looper idle that follows delivers it.
            context.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra(Intent.EXTRA_TIMEZONE, "Pacific/Kiritimati"))
            shadowOf(Looper.getMainLooper()).idle()

            assertEquals(DateFormat.getDateInstance(DateFormat.FULL).format(Date()), view.findViewById<TextView>(R.id.date).text.toString())
        } finally {
            // Restores the original default zone, so later tests in the same process see it.
            TimeZone.setDefault(zone)
        }
    }
}
