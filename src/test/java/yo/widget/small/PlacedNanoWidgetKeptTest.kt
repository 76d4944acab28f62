package yo.widget.small

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import app.host3.Host
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.Options
import yo.widget.WidgetRepository

/**
 * A nano widget the launcher places (it has no configure screen) is in the stored options, so a
 * restart restores it (a JVM of its own: the widget repository joins the options of the process's
 * first host).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PlacedNanoWidgetKeptTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun placedWidgetIsStored() {
        val app = RuntimeEnvironment.getApplication()
        YoModel.options = Options()
        YoModel.locationManager.start()
        Host.attachApplication(app)
        Host.onLoadFinished()
        local.fixHome("gn:3067696")
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(42, ComponentName(app, NanoWidgetProvider::class.java))

        NanoWidgetProvider().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(42)))

        // what a new process reads
        val stored = WidgetRepository()
        idleUntil { stored.also { it.readJson(YoModel.options.readStoredJson()) }.findWidget(42) != null }
        assertEquals("#home", stored.findWidget(42)?.locationId)
    }
}
