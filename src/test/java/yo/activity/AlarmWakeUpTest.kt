package yo.activity

import alarm.Alarm
import alarmdata.AlarmInstance
import android.app.AlarmManager
import android.app.KeyguardManager
import android.content.Intent
import android.content.res.Configuration
import android.media.AudioManager
import android.media.RingtoneManager
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import yo.alarm.lib.AlarmStateManager
import yo.app.R
import yo.host.ui.alarm.AlarmListActivity
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.lib.mp.model.LocalServerRule
import java.time.Duration
import java.util.Calendar

/**
 * The alarm clock fires an alarm instance it scheduled: its intent opens the main screen over the
 * lock screen, which rings and shows the snooze prompt, Snooze and Dismiss.
 */
fun ringAlarm(id: Long): MainScreenRun {
    val app = RuntimeEnvironment.getApplication()
    ShadowMediaPlayer.addMediaInfo(alarmSound, ShadowMediaPlayer.MediaInfo(1_000, 0))
    ShadowMediaPlayer.setCreateListener { _, player -> players.add(player) }
    app.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_ALARM, 7, 0)
    AlarmStateManager.registerInstance(app, AlarmInstance(id).apply { time = System.currentTimeMillis() + 60_000 })
    alarmManager().fireAlarm(alarmClockAlarms().single())
    shadowOf(Looper.getMainLooper()).idle()
    shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
    val run = MainScreenRun(shadowOf(app).nextStartedActivity)
    val panel = alarmPrompt(run)
    idleUntil { panel.isPending && alarmRings() }
    assertTrue(panel.isPending)
    assertTrue(alarmRings())
    return run
}

private val players = ArrayList<ShadowMediaPlayer>()

/** The device's default alarm sound, a second long here; the ringer is silent, the alarm volume up. */
private val alarmSound get() = DataSource.toDataSource(RuntimeEnvironment.getApplication(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))

fun alarmRings(): Boolean = players.any { it.dataSource == alarmSound && it.state == ShadowMediaPlayer.State.STARTED }

fun alarmPrompt(run: MainScreenRun): SnoozePanel = run.fragment.hostController.glView.getHudScreen().alarmPromptController

/** A tap on the prompt's button where it shows on the main surface: 0 is Snooze, 1 Dismiss. */
fun clickPromptButton(run: MainScreenRun, index: Int) {
    val button = alarmPrompt(run).view.children.filterIsInstance<ButtonHolder>()[index].getChildAt(0) as PressButton
    run.tap(button)
}

fun alarmManager(): ShadowAlarmManager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java))

/** The alarms the alarm clock has set with AlarmManager. */
fun alarmClockAlarms() = alarmManager().scheduledAlarms.filter { it.operation?.let { op -> shadowOf(op).savedIntent.action } == "change_state" }

fun alarmStateChange(): Intent? =
    shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.lastOrNull { it.action == "change_state" }

/**
 * Woken by the alarm with the landscape and its sound, which rings on, Snooze sends the alarm's
 * snooze state and leaves, and the alarm rings again ten minutes later.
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(alarmRings())
        val tapped = System.currentTimeMillis()
        clickPromptButton(run, 0)
        idleUntil { run.activity.isFinishing && alarmClockAlarms().isNotEmpty() }
        assertEquals("SNOOZE_MAIN_DIALOG", alarmStateChange()?.getStringExtra("tag"))
        assertEquals(7L, alarmStateChange()?.getLongExtra("instance_id", -1))
        assertTrue(run.activity.isFinishing)
        assertFalse(alarmRings())
        val again = alarmClockAlarms().single().triggerAtTime - tapped
        assertTrue("rings again in $again ms", again >= 10 * 60_000 && again < 11 * 60_000)
    }

    /** The system's 24-hour time switched on while an alarm is snoozed: the alarm still rings again ten minutes later. */
    @Test
    fun aSnoozedAlarmRingsAgainAfterTheSwitchTo24HourTime() {
        val app = RuntimeEnvironment.getApplication()
        val now = Calendar.getInstance()
        val run = ringAlarm(Alarm.addAlarm(app.contentResolver, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)).id)
        main = run
        val tapped = System.currentTimeMillis()
        clickPromptButton(run, 0)
        idleUntil { run.activity.isFinishing && alarmClockAlarms().isNotEmpty() }
        Settings.System.putString(app.contentResolver, Settings.System.TIME_12_24, "24")
        app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED).putExtra("android.intent.extra.TIME_PREF_24_HOUR_FORMAT", 1))
        shadowOf(Looper.getMainLooper()).idle()
        val again = alarmClockAlarms().single().triggerAtTime - tapped
        assertTrue("rings again in $again ms", again >= 10 * 60_000 && again < 11 * 60_000)
    }

    @Test
    fun leavingTheRingingScreenSnoozesTheAlarm() {
        val run = ringAlarm(9)
        main = run
        val left = System.currentTimeMillis()
        run.activity.onBackPressed()
        run.controller.pause()
        idleUntil { alarmClockAlarms().isNotEmpty() }
        assertEquals("SNOOZE_PAUSE", alarmStateChange()?.getStringExtra("tag"))
        assertEquals(9L, alarmStateChange()?.getLongExtra("instance_id", -1))
        assertFalse(alarmRings())
        val again = alarmClockAlarms().single().triggerAtTime - left
        assertTrue("rings again in $again ms", again >= 10 * 60_000 && again < 11 * 60_000)
    }

    /** An alarm that fires while the main screen waits in the background also wakes the device to it. */
    @Test
    fun anAlarmForTheScreenInTheBackgroundWakesTheDevice() {
        val run = MainScreenRun()
        main = run
        run.controller.pause().stop()
        val app = RuntimeEnvironment.getApplication()
        AlarmStateManager.registerInstance(app, AlarmInstance(11).apply { time = System.currentTimeMillis() + 60_000 })
        alarmManager().fireAlarm(alarmClockAlarms().single())
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        // the main screen is a single task: the alarm's intent comes to the one that waits
        run.controller.newIntent(generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED" })
        assertTrue(shadowOf(run.activity).turnScreenOn)
        assertTrue(run.activity.isAlarmWakeLockHeld())
    }

    @Test
    fun turningTheRingingScreenDoesNotSnoozeTheAlarm() {
        val run = ringAlarm(10)
        main = run
        run.controller.configurationChange(Configuration(run.activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        idleUntil { alarmRings() }
        assertTrue(alarmRings())
        assertEquals("SCHEDULED", alarmStateChange()?.getStringExtra("tag"))
        assertTrue(alarmClockAlarms().isEmpty())
    }

    /** The ringing alarm removed in the Alarm Clock screen beside the main screen (split screen) stops ringing there. */
    @Test
    fun anAlarmRemovedWhileItRingsStopsRinging() {
        val app = RuntimeEnvironment.getApplication()
        val run = ringAlarm(Alarm.addAlarm(app.contentResolver, 7, 30).id)
        main = run
        val list = Robolectric.buildActivity(AlarmListActivity::class.java).setup().get().findViewById<LinearLayout>(R.id.list)!!
        list.getChildAt(0).findViewById<Button>(R.id.button)!!.performClick()
        idleUntil { !alarmRings() && !alarmPrompt(run).isPending }
        assertFalse(alarmRings())
        assertFalse(alarmPrompt(run).isPending)
        assertFalse(run.activity.isAlarmWakeLockHeld())
    }

    /** An alarm that fires while another still rings takes the screen; the one it ends is turned off. */
    @Test
    fun anAlarmFiringWhileAnotherRingsTurnsTheOtherOff() {
        val app = RuntimeEnvironment.getApplication()
        val first = Alarm.addAlarm(app.contentResolver, 7, 30)
        val second = Alarm.addAlarm(app.contentResolver, 7, 35)
        val run = ringAlarm(first.id)
        main = run
        AlarmStateManager.registerInstance(app, AlarmInstance(second.id).apply { time = System.currentTimeMillis() + 60_000 })
        alarmManager().fireAlarm(alarmClockAlarms().single())
        shadowOf(Looper.getMainLooper()).idle()
        run.controller.newIntent(shadowOf(app).nextStartedActivity)
        clickPromptButton(run, 1)
        idleUntil { AlarmInstance.query(app.contentResolver, second.id) == null }
        val list = Robolectric.buildActivity(AlarmListActivity::class.java).setup().get().findViewById<LinearLayout>(R.id.list)!!
        assertEquals(listOf("7:30 Off", "7:35 Off"), (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.text)!!.text.toString().replace(" am", "") })
        assertTrue(alarmClockAlarms().isEmpty())
    }
}
