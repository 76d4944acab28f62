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
 * The HUD's New Year badge at midnight while a day is picked. A class of its own, as
 * [HolidayBadgeTest]: the model's live timer is process-wide and stops ticking once the main looper
 * is emptied after a test, so a test after this one would see no live day change.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class NewYearBadgeTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun theNewYearShowsAtMidnightWhileADayIsPicked() {
        val main = MainScreenRun()
        val moment = main.fragment.win.sceneModel.momentModel.moment
        val box = main.fragment.win.glView.screen.eventBox
        val eve = TimeUtils.createDate(TimeUtils.getYear(TimeUtils.now()), 12, 31) + 23 * TimeUtils.HOUR_MS + 58 * TimeUtils.MINUTE_MS
        try {
            TimeUtils.setCurrentTime(TimeUtils.localToGmt(eve, moment.timeZone))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            moment.localTime = eve + 15 * TimeUtils.HOUR_MS
            moment.apply()
            repeat(150) {
                TimeUtils.setCurrentTime(TimeUtils.now() + 1000)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            }
            assertTrue(box.children.toString(), box.children.any { it is HolidayBadge })
        } finally {
            TimeUtils.setCurrentTime(0)
            main.finish()
        }
    }
}
