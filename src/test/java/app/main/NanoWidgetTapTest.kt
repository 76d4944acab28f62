/*
 * Binds a nano widget to a test id and sends it the update broadcast so that the provider draws
 * its views. It taps the widget background and waits for the activity that the tap starts. The
 * first main screen is finished before a second one is built from that intent, and the selected
 * place must then still be the home.
 */
package app.main

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.Es3Gles
import yo.activity.MainScreenRun
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.activity.MainThreadGlSurface
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.widget.small.NanoWidgetProvider

/**
 * A tap on the home's nano widget opens the main screen on the home, which stays selected.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class NanoWidgetTapTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun aTapOnTheHomesNanoWidgetKeepsTheHomeSelected() {
        val app = RuntimeEnvironment.getApplication()
        val first = MainScreenRun()
        val provider = ComponentName(app, NanoWidgetProvider::class.java)
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        // 21 is only the widget id the test binds; the same id goes into the update broadcast's id
        // array and the getViewFor lookups.
        manager.bindAppWidgetId(21, provider)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(21)))
        // The provider's views reach the shadow manager only once the broadcast has been handled,
        // so the wait is for the background's click listener.
        idleUntil { manager.getViewFor(21)?.findViewById<View>(R.id.widget_background)?.hasOnClickListeners() == true }
        manager.getViewFor(21).findViewById<View>(R.id.widget_background)!!.performClick()
        // peek leaves the intent queued, so nextStartedActivity below still returns it.
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        // The tap's intent clears the task: a new main screen takes the place of the running one.
        first.finish()
        val main = MainScreenRun(shadowOf(app).nextStartedActivity)
        try {
            assertEquals("#home", YoModel.locationManager.getSelectedId())
        } finally {
            main.finish()
        }
    }
}
