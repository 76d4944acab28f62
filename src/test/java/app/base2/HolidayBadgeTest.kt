package app.base2

import android.os.Looper
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import time.TimeUtils
import yo.activity.Es3Gles
import yo.activity.MainScreenRun
import yo.activity.MainThreadGlSurface
import yo.lib.mp.model.LocalServerRule
import java.time.Duration

/**
 * The HUD's Christmas countdown on a main screen left open over midnight. A class of its own: the
 * model's live timer, which moves a live moment's day, is process-wide and stops ticking once the
 * main looper is emptied after a test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class HolidayBadgeTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun theCountdownShowsWhenTheDayTurnsToTheWeekBeforeChristmas() {
        val main = MainScreenRun()
        val moment = main.fragment.win.sceneModel.momentModel.moment
        val box = main.fragment.win.glView.screen.eventBox
        val eve = TimeUtils.createDate(TimeUtils.getYear(TimeUtils.now()), 12, 16) + 23 * TimeUtils.HOUR_MS + 59 * TimeUtils.MINUTE_MS
        try {
            TimeUtils.setCurrentTime(TimeUtils.localToGmt(eve, moment.timeZone))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
            TimeUtils.setCurrentTime(TimeUtils.now() + 2 * TimeUtils.MINUTE_MS)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
            assertTrue(box.children.toString(), box.children.any { it is HolidayBadge })
        } finally {
            TimeUtils.setCurrentTime(0)
            main.finish()
        }
    }
}
