package yo.widget.small

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import androidx.work.Configuration
import androidx.work.WorkManager
import app.host3.Host
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import startup.HostStartup
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.options.Options
import yo.widget.WidgetInfo

/**
 * A tap on a placed nano widget whose app had gone starts the app and opens it on the widget's
 * place (a JVM of its own: the widget repository joins the options of the process's first host).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NanoWidgetTapAtStartTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun aTapThatStartsTheAppOpensTheWidgetsPlace() {
        val app = RuntimeEnvironment.getApplication()
        WorkManager.initialize(app, Configuration.Builder().build())
        // what the app stored before it went: the place's info and the placed widget
        YoModel.options = Options()
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:2643743").also { it.clientItem = "test" }))
        Host.attachApplication(app)
        Host.getModel().widgetManager.addWidget(WidgetInfo(61, 2, "gn:2643743"))
        Host.getModel().widgetManager.save()
        val provider = ComponentName(app, NanoWidgetProvider::class.java)
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        manager.bindAppWidgetId(61, provider)
        manager.putWidgetInfo(61, AppWidgetProviderInfo().also { it.provider = provider })

        // the application starts, then the tap's broadcast comes while the host loads
        HostStartup.start()
        NanoWidgetProvider().onReceive(app, Intent(app, NanoWidgetProvider::class.java).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 61).putExtra("locationId", "gn:2643743"))
        idleUntil { Host.isLoadFinished && shadowOf(app).peekNextStartedActivity() != null }

        assertEquals("gn:2643743", shadowOf(app).nextStartedActivity?.getStringExtra("locationId"))
    }
}
