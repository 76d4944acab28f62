/*
 * Robolectric tests of NanoWidgetProvider. Each test sets up options, loads a place's location
 * info through the local server, attaches and loads the host, adds a widget for that place and
 * binds its id to the provider. It then sends ACTION_APPWIDGET_UPDATE and idles the main looper.
 * The checks are that the place's title reaches location_name, that an update followed by a second
 * draw leaves one copy of the title in the shown views, and that at 58 x 68 dp a long name still
 * leaves the temperature a full line.
 */
package yo.widget.small

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.util.SizeF
import android.view.View
import android.widget.TextView
import app.host3.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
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
class NanoWidgetProviderTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun updateBroadcastGivesThePlacedWidgetItsViews() {
        val app = RuntimeEnvironment.getApplication()
        YoModel.options = Options()
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:3067696").also { it.clientItem = "test" }))
        Host.attachApplication(app)
        Host.onLoadFinished()
        Host.getModel().widgetManager.addWidget(WidgetInfo(9, 2, "gn:3067696"))
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        // The binding registers id 9 with the shadow manager, whose getViewFor is read below.
        manager.bindAppWidgetId(9, ComponentName(app, NanoWidgetProvider::class.java))

        NanoWidgetProvider().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(9)))
        shadowOf(Looper.getMainLooper()).idle()

        // The expected text comes from the cached location's formatTitle(), so the check does not
        // depend on how titles are formatted.
        assertEquals(LocationInfoCache.get("gn:3067696")!!.formatTitle(), manager.getViewFor(9).findViewById<TextView>(R.id.location_name).text.toString())
    }

    /** A launcher of Android 12 on gives the widget's sizes: each redraw replaces the views shown. */
    @Test
    fun aRedrawnWidgetShowsItsPlaceOnce() {
        val app = RuntimeEnvironment.getApplication()
        YoModel.options = Options()
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:3067696").also { it.clientItem = "test" }))
        Host.attachApplication(app)
        Host.onLoadFinished()
        Host.getModel().widgetManager.addWidget(WidgetInfo(11641, 2, "gn:3067696"))
        val manager = AppWidgetManager.getInstance(app)
        shadowOf(manager).bindAppWidgetId(11641, ComponentName(app, NanoWidgetProvider::class.java))
        // One size, 58 x 68 dp, given through OPTION_APPWIDGET_SIZES before the first update.
        manager.updateAppWidgetOptions(11641, Bundle().apply { putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, arrayListOf(SizeF(58f, 68f))) })

        NanoWidgetProvider().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(11641)))
        // A second draw straight after the first; if a draw added views instead of replacing them,
        // the title would appear twice.
        Host.widgetHelper.getController(11641)!!.requestUpdate()
        shadowOf(Looper.getMainLooper()).idle()

        val names = ArrayList<View>()
        // findViewsWithText collects every view under the root whose text matches, so a count of 1
        // means the name is shown once.
        shadowOf(manager).getViewFor(11641).findViewsWithText(names, LocationInfoCache.get("gn:3067696")!!.formatTitle(), View.FIND_VIEWS_WITH_TEXT)
        assertEquals(1, names.size)
    }

    /** At the widget's smallest size (58 x 68 dp) a place's name of two words leaves room for its temperature. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aLongPlaceNameLeavesTheTemperatureShown() {
        val app = RuntimeEnvironment.getApplication()
        YoModel.options = Options()
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:3435910").also { it.clientItem = "test" }))
        Host.attachApplication(app)
        Host.onLoadFinished()
        Host.getModel().widgetManager.addWidget(WidgetInfo(12, 2, "gn:3435910"))
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        manager.bindAppWidgetId(12, ComponentName(app, NanoWidgetProvider::class.java))

        NanoWidgetProvider().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(12)))
        shadowOf(Looper.getMainLooper()).idle()
        val view = manager.getViewFor(12)
        val density = app.resources.displayMetrics.density
        // The view is measured at exactly 58 x 68 dp in pixels, for example 116 x 136 px at
        // density 2. NATIVE graphics mode gives text real sizes.
        view.measure(View.MeasureSpec.makeMeasureSpec((58 * density).toInt(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((68 * density).toInt(), View.MeasureSpec.EXACTLY))
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)

        val temperature = view.findViewById<TextView>(R.id.temperature)
        // A height of at least one line means the name has not squeezed the temperature out.
        assertTrue(temperature.height >= temperature.lineHeight)
    }
}
