/*
 * Compares the small clock widget with the clock widget when both are placed as a launcher places
 * them. placeBothClocks binds two consecutive ids, sends each its update broadcast, hands each
 * configure screen to a caller's lambda before closing it, then brings the network up and waits
 * until both show a temperature. The tests then check both weather icons and the button visibility
 * after "show controls" was turned off. A separate test places only the small clock, taps its
 * third forecast day and moves the looper clock on to see the selection go back to the first day.
 */
package yo.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.host3.Host
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.widget.clock.ClockSmallWidgetConfigurationActivity
import yo.widget.clock.ClockSmallWidgetProvider
import yo.widget.clock.ClockWidgetConfigurationActivity
import yo.widget.clock.ClockWidgetProvider
import java.time.Duration

/**
 * The small clock placed by the launcher for a place shows its weather's icon, as the clock does
 * (a class of its own: PlacedWidgetsTest's tests leave their widgets in the process-wide host).
 */
@RunWith(RobolectricTestRunner::class)
class SmallClockWidgetTest {
    @get:Rule
    val local = LocalServerRule()

    private val widgets get() = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))

    @Test
    fun theSmallClockShowsItsWeatherIconAsTheClockDoes() {
        idleUntil { Host.isLoadFinished }
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:2988507").also { it.clientItem = "test" }))
        local.fixHome("gn:2643743")
        // Ids 111 and 112; each configure screen gets the second place through a faked picker
        // result.
        val clocks = placeBothClocks(111) { config ->
            config.findViewById<View>(R.id.widget_location)!!.performClick()
            shadowOf(config).receiveResult(shadowOf(config).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("locationId", "gn:2988507"))
        }
        // One boolean per clock, clock first, telling whether its weather icon has a drawable.
        assertEquals(listOf(true, true), clocks.map { widgets.getViewFor(it).findViewById<ImageView>(R.id.weather_icon)!!.drawable != null })
    }

    /** "Show controls" turned off on the small clock's configure screen hides its buttons, as on the clock. */
    @Test
    fun showControlsOffHidesTheSmallClocksButtonsAsTheClocksOnes() {
        idleUntil { Host.isLoadFinished }
        local.fixHome("gn:2643743")
        // A single tap on show_controls on each screen is expected to turn the option off.
        val clocks = placeBothClocks(121) { config -> config.findViewById<View>(R.id.show_controls)!!.performClick() }
        // Four GONE values: refresh then configuration button, for the clock and then the small
        // clock.
        assertEquals(List(4) { View.GONE }, clocks.flatMap { id -> listOf(R.id.btn_refresh, R.id.btn_configuration).map { widgets.getViewFor(id).findViewById<View>(it)!!.visibility } })
    }

    /**
     * A clock and a small clock placed as the launcher places them, each one's configure screen
     * given to [configure]; their ids, once both show their temperature.
     */
    private fun placeBothClocks(firstId: Int, configure: (Activity) -> Unit): List<Int> {
        val app = RuntimeEnvironment.getApplication()
        // Pairs each provider with its configure screen; index i gives the ids firstId and firstId
        // + 1.
        val clocks = listOf(ClockWidgetProvider::class.java to ClockWidgetConfigurationActivity::class.java, ClockSmallWidgetProvider::class.java to ClockSmallWidgetConfigurationActivity::class.java).mapIndexed { i, (provider, configureScreen) ->
            widgets.bindAppWidgetId(firstId + i, ComponentName(app, provider))
            app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(ComponentName(app, provider)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(firstId + i)))
            val config = Robolectric.buildActivity(configureScreen, Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, firstId + i)).setup()
            // The caller's changes are made on the live screen before it is closed on the next
            // line.
            configure(config.get())
            config.pause().stop().destroy()
            firstId + i
        }
        // The network comes up only after both clocks are configured.
        local.networkUp()
        // The null-safe chain covers a view not yet drawn; a clock counts once its temperature is
        // neither empty nor "?".
        idleUntil { clocks.all { widgets.getViewFor(it)?.findViewById<TextView>(R.id.temperature)?.text?.toString().let { t -> !t.isNullOrEmpty() && t != "?" } } }
        return clocks
    }

    /** A day tapped on the small clock is shown, then let go a minute on, as the widgets' clock lets a picked day go. */
    @Test
    fun aDayTappedOnTheSmallClockGoesBackToTodayAMinuteOn() {
        idleUntil { Host.isLoadFinished }
        local.fixHome("gn:2643743")
        val app = RuntimeEnvironment.getApplication()
        val provider = ComponentName(app, ClockSmallWidgetProvider::class.java)
        widgets.bindAppWidgetId(131, provider)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(131)))
        local.networkUp()
        // A day counts as selected when its background color is not 0; the cast expects every
        // day's background to be a ColorDrawable.
        val selected = { widgets.getViewFor(131)!!.findViewById<ViewGroup>(R.id.forecast_days)!!.let { days -> (0 until days.childCount).filter { (days.getChildAt(it).background as ColorDrawable).color != 0 } } }
        // Waits for more than two days, so child 2 exists to be tapped.
        idleUntil { (widgets.getViewFor(131)?.findViewById<ViewGroup>(R.id.forecast_days)?.childCount ?: 0) > 2 }

        widgets.getViewFor(131).findViewById<ViewGroup>(R.id.forecast_days)!!.getChildAt(2).findViewById<View>(R.id.day_cell)!!.performClick()
        // One second of looper time lets the tap's redraw run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf(2), selected())
        // 65 s more moves past the minute after which the pick lapses, so only day 0 is selected
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65))
        assertEquals(listOf(0), selected())
    }
}
