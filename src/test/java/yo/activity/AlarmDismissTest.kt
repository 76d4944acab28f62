/*
 * Drives a ringing alarm's prompt on the main screen through Dismiss and checks what follows: the
 * broadcast state, the cleared alarm, and the screen's keep-on and show-when-locked flags, also
 * after a long ring and after the activity is made again. Each test rings its own alarm instance
 * through ringAlarm, which returns once the prompt is pending and the sound plays, then taps
 * prompt button 1.
 */
package yo.activity

import alarmdata.AlarmInstance
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.lib.mp.model.LocalServerRule
import java.time.Duration

/**
 * Woken by the alarm with the landscape, Dismiss sends the alarm's dismiss state, closes the
 * prompt (it leaves the screen) and clears the alarm.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class AlarmDismissTest {
    @get:Rule
    val local = LocalServerRule()

    /**
     * Set as soon as the alarm rings, so tearDown finishes the screen even when an assert fails;
     * it stays null if ringing itself failed.
     */
    private var main: MainScreenRun? = null

    @After
    fun tearDown() {
        main?.finish()
    }

    @Test
    fun dismissSendsTheDismissState() {
        val run = ringAlarm(8)
        main = run
        clickPromptButton(run, 1)
        // The instance's removal and the prompt leaving its stage happen asynchronously; waiting
        // on both keeps the asserts below from racing them.
        idleUntil { AlarmInstance.query(run.activity.contentResolver, 8) == null && alarmPrompt(run).view.stage == null }
        assertEquals("DISMISS_MAIN_DIALOG", alarmStateChange()?.getStringExtra("tag"))
        // The -1 default makes a missing extra fail the comparison.
        assertEquals(8L, alarmStateChange()?.getLongExtra("instance_id", -1))
        assertFalse(alarmPrompt(run).isPending)
        assertNull(alarmPrompt(run).view.stage)
        assertNull(AlarmInstance.query(run.activity.contentResolver, 8))
        assertTrue(alarmClockAlarms().isEmpty())
    }

    /** An alarm that rang past its wake lock's ten minutes lets the screen sleep once dismissed. */
    @Test
    fun aLongRingingAlarmDismissedLetsTheScreenSleepAgain() {
        // A one-second screen-off timeout, so only the activity's own flags could keep the screen
        // on.
        Settings.System.putInt(RuntimeEnvironment.getApplication().contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 1000)
        val run = ringAlarm(12)
        main = run
        // Eleven minutes passes the ten in this test's comment; idling the main looper then runs
        // the work that fell due meanwhile.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11))
        shadowOf(Looper.getMainLooper()).idle()
        clickPromptButton(run, 1)
        idleUntil { !shadowOf(run.activity).showWhenLocked }
        // The mask gives 0 exactly when FLAG_KEEP_SCREEN_ON is cleared.
        assertEquals(0, run.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        assertFalse(shadowOf(run.activity).showWhenLocked)
    }

    /** A dismissed alarm's screen that went to sleep, made again (the dark mode switched), lets it sleep still. */
    @Test
    fun theScreenMadeAgainAfterTheDismissLetsTheScreenSleep() {
        Settings.System.putInt(RuntimeEnvironment.getApplication().contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 1000)
        val run = ringAlarm(13)
        main = run
        clickPromptButton(run, 1)
        idleUntil { !run.activity.isAlarmWakeLockHeld() }
        // The night qualifier changes the configuration, so recreate builds a new activity; the
        // asserts read that new one through controller.get().
        RuntimeEnvironment.setQualifiers("+night")
        run.controller.recreate()
        assertFalse(run.controller.get().isAlarmWakeLockHeld())
        assertEquals(0, run.controller.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
