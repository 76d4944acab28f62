/*
 * Robolectric tests of ForecastWidgetProvider. Each test places a widget with place, which sets up
 * options, location info and the host, registers the widget and sends it ACTION_APPWIDGET_UPDATE.
 * Most tests then load a forecast through the local server and read the views the shadow
 * AppWidgetManager shows. They cover a tapped day that stays selected for two minutes, one layout
 * for each launcher size, the day count after a resize, the refresh and configure icons, and an
 * unbound id that gets no controller.
 */
package yo.widget.forecast

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.util.SizeF
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import app.host3.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.options.Options
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherRequest
import yo.widget.WidgetInfo

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ForecastWidgetProviderTest {
    @get:Rule
    val local = LocalServerRule()

    /** The widget's location is not the home: two minutes on, the pick is dropped and no longer marked. */
    @Test
    fun tappedDaySelectsThatDayInTheWidgetForTwoMinutes() {
        val app = RuntimeEnvironment.getApplication()
        val provider = place(31, "gn:3143244")
        local.run(WeatherLoadTask(WeatherRequest("gn:3143244", "forecast").also { it.clientItem = "test" }))
        shadowOf(Looper.getMainLooper()).idle()
        // The controller's RemoteViews are inflated into a FrameLayout so the day cells can be
        // clicked as real views.
        val view = Host.widgetHelper.getController(31)!!.createRemoteViews()!!.apply(app, FrameLayout(app))

        // The third day cell is clicked (index 2); the test then hands the last recorded broadcast
        // to the provider itself.
        view.findViewById<ViewGroup>(R.id.forecast_days).getChildAt(2).findViewById<android.view.View>(R.id.day_cell).performClick()
        provider.onReceive(app, shadowOf(app).broadcastIntents.last())
        shadowOf(Looper.getMainLooper()).idle()

        // Index 2 is now held as the selection for widget 31.
        assertEquals(2, Host.widgetSelectionController.selectionFor(31))
        // 121 seconds is one second past the two minutes, so the delayed clearing has run by the
        // next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121))
        assertEquals(0, Host.widgetSelectionController.selectionFor(31))
        // A ColorDrawable color of 0 is fully transparent, so the redrawn tile no longer marks the
        // day.
        assertEquals(0, (shadowOf(AppWidgetManager.getInstance(app)).getViewFor(31).findViewById<ViewGroup>(R.id.forecast_days).getChildAt(2).background as ColorDrawable).color)
    }

    /** A launcher of Android 12 on gives the widget's sizes, and the widget a layout for each. */
    @Test
    fun tappedDaySelectsThatDayInEachSizesLayout() {
        val app = RuntimeEnvironment.getApplication()
        val manager = AppWidgetManager.getInstance(app)
        val provider = place(11631, "gn:3143244")
        local.run(WeatherLoadTask(WeatherRequest("gn:3143244", "forecast").also { it.clientItem = "test" }))
        // Two sizes in dp, 300 x 200 and 400 x 150, passed as a launcher on Android 12 or later
        // would pass them.
        val options = android.os.Bundle().apply { putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, arrayListOf(SizeF(300f, 200f), SizeF(400f, 150f))) }
        manager.updateAppWidgetOptions(11631, options)
        // The options-changed broadcast carries the same bundle, so the provider rebuilds the
        // widget for these sizes.
        provider.onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 11631).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options))
        shadowOf(Looper.getMainLooper()).idle()

        // This time the click is on the cell inside the views the shadow manager shows, not on a
        // separately inflated copy.
        shadowOf(manager).getViewFor(11631).findViewById<ViewGroup>(R.id.forecast_days).getChildAt(2).performClick()
        provider.onReceive(app, shadowOf(app).broadcastIntents.last())
        shadowOf(Looper.getMainLooper()).idle()

        val tile = shadowOf(manager).getViewFor(11631).findViewById<ViewGroup>(R.id.forecast_days).getChildAt(2)
        // 0x33ffffff is white at alpha 0x33, the tile color a selected day gets in the view shown.
        assertEquals(0x33ffffff, (tile.background as ColorDrawable).color)
    }

    @Test
    fun resizedWidgetShowsTheDaysThatFit() {
        val app = RuntimeEnvironment.getApplication()
        val manager = AppWidgetManager.getInstance(app)
        val provider = place(32, "gn:3099434")
        local.run(WeatherLoadTask(WeatherRequest("gn:3099434", "forecast").also { it.clientItem = "test" }))
        shadowOf(Looper.getMainLooper()).idle()
        // The cell width in dp: the pixel size divided by the display density.
        val cell = app.resources.getDimensionPixelSize(R.dimen.forecast_cell_width) / app.resources.displayMetrics.density
        // A width of 2.5 cells has room for two whole cells only; for example, a 48 dp cell gives
        // 120 dp. The height is 110 dp.
        val options = android.os.Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, (cell * 2.5f).toInt()); putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110) }
        manager.updateAppWidgetOptions(32, options)

        provider.onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 32).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(2, shadowOf(manager).getViewFor(32).findViewById<ViewGroup>(R.id.forecast_days).childCount)
    }

    @Test
    fun placedWidgetShowsItsRefreshAndConfigureButtons() {
        val manager = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
        place(33, "gn:3143244")
        shadowOf(Looper.getMainLooper()).idle()

        // A null drawable would mean the ImageView got no icon.
        assertNotNull(manager.getViewFor(33).findViewById<ImageView>(R.id.btn_refresh).drawable)
        assertNotNull(manager.getViewFor(33).findViewById<ImageView>(R.id.btn_configuration).drawable)
    }

    @Test
    fun updateForAnIdTheLauncherDoesNotHaveMakesNoController() {
        // The id is left unbound, so the shadow AppWidgetManager has no widget 34.
        place(34, "gn:3143244", bound = false)
        shadowOf(Looper.getMainLooper()).idle()

        // With no binding, the update for 34 makes no controller, so getController returns null.
        assertNull(Host.widgetHelper.getController(34))
    }

    /**
     * Places forecast widget [id] for [locationId] as the host does and sends it its first update.
     */
    private fun place(id: Int, locationId: String, bound: Boolean = true): ForecastWidgetProvider {
        val app = RuntimeEnvironment.getApplication()
        // Each placement starts from new Options.
        YoModel.options = Options()
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest(locationId).also { it.clientItem = "test" }))
        Host.attachApplication(app)
        Host.onLoadFinished()
        Host.getModel().widgetManager.addWidget(WidgetInfo(id, 3, locationId))
        // Only bound ids are known to the shadow AppWidgetManager; the unbound case is the one
        // checked by updateForAnIdTheLauncherDoesNotHaveMakesNoController.
        if (bound) shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(id, ComponentName(app, ForecastWidgetProvider::class.java))
        val provider = ForecastWidgetProvider()
        // The update lists the single id in EXTRA_APPWIDGET_IDS. Callers idle the main looper
        // afterwards so the views get drawn.
        provider.onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        // The provider is returned so a test can pass it later broadcasts, such as clicks and
        // option changes.
        return provider
    }
}
