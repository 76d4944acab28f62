package yo.activity

import alarmdata.AlarmInstance
import android.app.KeyguardManager
import android.content.Intent
import app.snooze.SnoozePanel
import app.ui.button.PressButton
import app.ui.skin.ButtonHolder
import org.junit.After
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
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.lib.mp.model.LocalServerRule

/**
 * The alarm clock wakes the user with the landscape: its alarm intent opens the main screen over
 * the lock screen, which shows Snooze and Dismiss; each sends the alarm's state change.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class AlarmWakeUpTest {
    @get:Rule
    val local = LocalServerRule()

    private var main: MainScreenRun? = null

    @After
    fun tearDown() {
        main?.finish()
    }

    @Test
    fun snoozeSendsTheSnoozeStateAndLeaves() {
        val panel = ring(7)
        tapButton(panel, 0)
        idleUntil { main!!.activity.isFinishing }
        assertEquals("SNOOZE_MAIN_DIALOG", stateChange()?.getStringExtra("tag"))
        assertTrue(main!!.activity.isFinishing)
    }

    @Test
    fun dismissSendsTheDismissState() {
        val panel = ring(8)
        tapButton(panel, 1)
        idleUntil { stateChange() != null }
        val change = stateChange()
        assertEquals("DISMISS_MAIN_DIALOG", change?.getStringExtra("tag"))
        assertEquals(8L, change?.getLongExtra("instance_id", -1))
        assertFalse(panel.isPending)
    }

    private fun ring(id: Long): SnoozePanel {
        val app = RuntimeEnvironment.getApplication()
        AlarmInstance.addInstance(app.contentResolver, AlarmInstance(id))
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val intent = Intent("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED").setClass(app, MainActivity::class.java).putExtra("_id", id)
        val run = MainScreenRun(intent)
        main = run
        val panel = run.fragment.hostController.glView.getHudScreen().alarmPromptController
        idleUntil { panel.isPending }
        assertTrue(panel.isPending)
        return panel
    }

    private fun tapButton(panel: SnoozePanel, index: Int) {
        val button = panel.view.children.filterIsInstance<ButtonHolder>()[index].getChildAt(0) as PressButton
        main!!.tap(button)
    }

    private fun stateChange(): Intent? =
        shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.lastOrNull { it.action == "change_state" }
}
