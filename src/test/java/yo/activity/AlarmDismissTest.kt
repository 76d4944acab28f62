package yo.activity

import alarmdata.AlarmInstance
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.lib.mp.model.LocalServerRule

/**
 * Woken by the alarm with the landscape, Dismiss sends the alarm's dismiss state, closes the
 * prompt (it leaves the screen) and clears the alarm.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class AlarmDismissTest {
    @get:Rule
    val local = LocalServerRule()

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
        idleUntil { AlarmInstance.query(run.activity.contentResolver, 8) == null && alarmPrompt(run).view.stage == null }
        assertEquals("DISMISS_MAIN_DIALOG", alarmStateChange()?.getStringExtra("tag"))
        assertEquals(8L, alarmStateChange()?.getLongExtra("instance_id", -1))
        assertFalse(alarmPrompt(run).isPending)
        assertNull(alarmPrompt(run).view.stage)
        assertNull(AlarmInstance.query(run.activity.contentResolver, 8))
        assertTrue(alarmClockAlarms().isEmpty())
    }
}
