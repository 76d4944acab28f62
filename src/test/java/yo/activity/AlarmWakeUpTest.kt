package yo.activity

import alarmdata.AlarmInstance
import android.app.KeyguardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import app.main.MainFragment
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import java.time.Duration

/**
 * The alarm clock wakes the user with the landscape: its alarm intent opens the main screen, which
 * rings and shows Snooze and Dismiss; each sends the alarm's state change.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class AlarmWakeUpTest {
    @get:Rule
    val local = LocalServerRule()

    private var controller: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun snoozeSendsTheSnoozeStateAndLeaves() {
        val (controller, panel) = ring(7)
        button(panel, 0).clicked.dispatch(null)
        idleUntil { controller.get().isFinishing }
        assertEquals("SNOOZE_MAIN_DIALOG", stateChange()?.getStringExtra("tag"))
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun dismissSendsTheDismissState() {
        val (controller, panel) = ring(8)
        button(panel, 1).clicked.dispatch(null)
        idleUntil { stateChange() != null }
        val change = stateChange()
        assertEquals("DISMISS_MAIN_DIALOG", change?.getStringExtra("tag"))
        assertEquals(8L, change?.getLongExtra("instance_id", -1))
        assertFalse(panel.isPending)
    }

    private fun ring(id: Long): Pair<ActivityController<MainActivity>, SnoozePanel> {
        val app = RuntimeEnvironment.getApplication()
        AlarmInstance.addInstance(app.contentResolver, AlarmInstance(id))
        // the alarm rings over the lock screen
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val intent = Intent("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED").setClass(app, MainActivity::class.java).putExtra("_id", id)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        this.controller = controller
        idleUntil { controller.get().findViewById<View>(R.id.wait_screen)?.isShown == false }
        val fragment = controller.get().supportFragmentManager.fragments.first { it is MainFragment } as MainFragment
        val panel = fragment.hostController.glView.getHudScreen().alarmPromptController
        idleUntil { panel.isPending }
        assertTrue(panel.isPending)
        return Pair(controller, panel)
    }

    private fun button(panel: SnoozePanel, index: Int): PressButton =
        panel.view.children.filterIsInstance<ButtonHolder>()[index].getChildAt(0) as PressButton

    private fun stateChange(): Intent? =
        shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.lastOrNull { it.action == "change_state" }

    private fun idleUntil(condition: () -> Boolean) {
        var steps = 0
        while (!condition() && steps < 600) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
            steps++
        }
    }
}
