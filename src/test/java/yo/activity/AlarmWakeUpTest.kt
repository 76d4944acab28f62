package yo.activity

import alarmdata.AlarmInstance
import android.app.AlarmManager
import android.app.KeyguardManager
import android.content.Intent
import android.os.Looper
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
import org.robolectric.shadows.ShadowAlarmManager
import yo.alarm.lib.AlarmStateManager
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.lib.mp.model.LocalServerRule

/**
 * The alarm clock fires an alarm instance it scheduled: its intent opens the main screen over the
 * lock screen, which shows the snooze prompt, Snooze and Dismiss.
 */
fun ringAlarm(id: Long): MainScreenRun {
    val app = RuntimeEnvironment.getApplication()
    AlarmStateManager.registerInstance(app, AlarmInstance(id).apply { time = System.currentTimeMillis() + 60_000 })
    alarmManager().fireAlarm(alarmClockAlarms().single())
    shadowOf(Looper.getMainLooper()).idle()
    shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
    val run = MainScreenRun(shadowOf(app).nextStartedActivity)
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

fun alarmManager(): ShadowAlarmManager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java))

/** The alarms the alarm clock has set with AlarmManager. */
fun alarmClockAlarms() = alarmManager().scheduledAlarms.filter { shadowOf(it.operation).savedIntent.action == "change_state" }

fun alarmStateChange(): Intent? =
    shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.lastOrNull { it.action == "change_state" }

/**
 * Woken by the alarm with the landscape, Snooze sends the alarm's snooze state and leaves, and the
 * alarm rings again ten minutes later.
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
        val tapped = System.currentTimeMillis()
        clickPromptButton(run, 0)
        idleUntil { run.activity.isFinishing && alarmClockAlarms().isNotEmpty() }
        assertEquals("SNOOZE_MAIN_DIALOG", alarmStateChange()?.getStringExtra("tag"))
        assertEquals(7L, alarmStateChange()?.getLongExtra("instance_id", -1))
        assertTrue(run.activity.isFinishing)
        val again = alarmClockAlarms().single().triggerAtTime - tapped
        assertTrue("rings again in $again ms", again >= 10 * 60_000 && again < 11 * 60_000)
    }
}
