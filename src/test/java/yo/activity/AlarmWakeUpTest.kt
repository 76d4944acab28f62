package yo.activity

import alarmdata.AlarmInstance
import android.app.KeyguardManager
import android.content.Intent
import app.snooze.SnoozePanel
import app.ui.button.PressButton
import app.ui.skin.ButtonHolder
import org.junit.After
import org.junit.Assert.assertEquals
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
 * The alarm clock fires an alarm instance: its intent opens the main screen over the lock screen,
 * which shows the snooze prompt, Snooze and Dismiss.
 */
fun ringAlarm(id: Long): MainScreenRun {
    val app = RuntimeEnvironment.getApplication()
    AlarmInstance.addInstance(app.contentResolver, AlarmInstance(id))
    shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
    val intent = Intent("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED").setClass(app, MainActivity::class.java).putExtra("_id", id)
    val run = MainScreenRun(intent)
    val panel = alarmPrompt(run)
    idleUntil { panel.isPending }
    assertTrue(panel.isPending)
    return run
}

fun alarmPrompt(run: MainScreenRun): SnoozePanel = run.fragment.hostController.glView.getHudScreen().alarmPromptController

/** A tap on the prompt's button where it shows on the main surface: 0 is Snooze, 1 Dismiss. */
fun clickPromptButton(run: MainScreenRun, index: Int) {
    val button = alarmPrompt(run).view.children.filterIsInstance<ButtonHolder>()[index].getChildAt(0) as PressButton
    run.tap(button)
}

fun alarmStateChange(): Intent? =
    shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.lastOrNull { it.action == "change_state" }

/**
 * Woken by the alarm with the landscape, Snooze sends the alarm's snooze state and leaves.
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
        val run = ringAlarm(7)
        main = run
        clickPromptButton(run, 0)
        idleUntil { run.activity.isFinishing }
        assertEquals("SNOOZE_MAIN_DIALOG", alarmStateChange()?.getStringExtra("tag"))
        assertEquals(7L, alarmStateChange()?.getLongExtra("instance_id", -1))
        assertTrue(run.activity.isFinishing)
    }
}
