/*
 * Builds intents with MainActivityIntents.createWeatherIntent, as the widgets send them, and
 * passes them to a running main screen through newIntent. Each test then polls the scene's moment
 * model. A given hour takes the moment out of live at that local hour, a date equal to the place's
 * own today keeps it live, and the clock widget's tap on the place name makes it live again. Every
 * run is finished in finally.
 */
package app.main

import android.widget.FrameLayout
import app.host3.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import time.TimeUtils
import yo.activity.Es3Gles
import yo.activity.MainScreenRun
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.activity.MainThreadGlSurface
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.widget.WidgetInfo

/**
 * A widget's tap on an hour opens the main screen at that hour of the widget's location.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class WidgetIntentTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun aWidgetTapForThreeInTheAfternoonShowsThatHour() {
        val main = MainScreenRun()
        try {
            // Only the hour, 15:00, is given here, and the date argument is null.
            val intent = MainActivityIntents.createWeatherIntent(main.activity, "gn:2643743", null, "15:00")
            main.controller.newIntent(intent)
            val moment = main.fragment.hostController.sceneModel.momentModel.moment
            idleUntil { !moment.isLive() }
            assertFalse(moment.isLive())
            // localTime minus localDay is the time since local midnight: 15 × 3 600 000 = 54 000
            // 000 ms for 15:00.
            assertEquals(15 * TimeUtils.HOUR_MS, moment.localTime - moment.localDay)
        } finally {
            main.finish()
        }
    }

    @Test
    fun aWidgetTapOnTodayOfAPlaceWhoseDateDiffersShowsItsNow() {
        // 20:00 GMT: 14:00 at home in Mexico City, 05:00 of the next day in Tokyo.
        TimeUtils.setCurrentTime(TimeUtils.startOfDay(TimeUtils.now()) + 20 * TimeUtils.HOUR_MS)
        val main = MainScreenRun()
        try {
            // The date is formatted at GMT+9, so with the clock at 20:00 it is the day after the
            // day set above.
            val tokyoToday = TimeUtils.formatDate(TimeUtils.toLocalTime(TimeUtils.now(), 9f))
            main.controller.newIntent(MainActivityIntents.createWeatherIntent(main.activity, "gn:1850147", tokyoToday, null))
            val model = main.fragment.hostController.sceneModel.momentModel
            // Both the place id and the +9 time zone are awaited, so the live check runs on
            // Tokyo's moment and not on the one shown before.
            idleUntil { model.location.id == "gn:1850147" && model.moment.timeZone == 9f }
            assertTrue(model.moment.isLive())
        } finally {
            main.finish()
            // Runs after finish, so the clock fixed at the start of the test is reset with 0L.
            TimeUtils.setCurrentTime(0L)
        }
    }

    /** The clock widget shows its place's weather now: a tap on its place's name opens it live. */
    @Test
    fun aTapOnTheClockWidgetsPlaceShowsItsNow() {
        val main = MainScreenRun()
        try {
            val app = RuntimeEnvironment.getApplication()
            main.controller.newIntent(MainActivityIntents.createWeatherIntent(main.activity, "gn:1850147", null, "15:00"))
            val moment = main.fragment.hostController.sceneModel.momentModel.moment
            // The 15:00 intent first takes the moment out of live, so the widget tap has something
            // to undo.
            idleUntil { !moment.isLive() }
            Host.getModel().widgetManager.addWidget(WidgetInfo(41, 5, "gn:1850147"))
            // The widget's RemoteViews are applied to a plain FrameLayout, so its views can be
            // clicked like real ones.
            val views = Host.widgetHelper.createWidget(app, 5, 41)!!.createRemoteViews()!!.apply(app, FrameLayout(app))

            views.findViewById<android.view.View>(R.id.location_name).performClick()
            // Robolectric only records the activity that the click starts; that recorded intent is
            // passed to the running screen by hand.
            main.controller.newIntent(shadowOf(app).nextStartedActivity)
            idleUntil { moment.isLive() }

            assertTrue(moment.isLive())
        } finally {
            main.finish()
        }
    }
}
