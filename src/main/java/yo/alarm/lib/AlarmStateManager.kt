package yo.alarm.lib

import alarm.Alarm
import alarmdata.AlarmInstance
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import platform.AlarmScheduler
import util.AlarmHelper
import yo.activity.MainActivity
import java.util.concurrent.TimeUnit

/**
 * The alarm clock's state machine: it schedules an alarm instance with AlarmManager and takes the
 * broadcasts that move it to a new state: fired (the main screen wakes to ring it), snoozed (it
 * rings again [SNOOZE_MINUTES] later) or dismissed (it is cleared and its alarm turned off); after
 * the device's restart, or once exact alarms are allowed, it sets the instances again, and after a
 * change of time zone or of the clock at their alarm's time on the new clock.
 */
class AlarmStateManager : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val resolver = context.contentResolver
        if (intent.action == Intent.ACTION_BOOT_COMPLETED || intent.action == AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED) {
            // AlarmManager forgets its alarms on a restart, and keeps inexact the ones set before
            // exact alarms were allowed: the instances are set again, and one whose time passed
            // while the device was off is cleared as a dismissed one is.
            for (instance in AlarmInstance.getInstances(resolver)) {
                if (instance.time > System.currentTimeMillis()) {
                    registerInstance(context, instance)
                } else {
                    unregisterInstance(context, instance)
                    Alarm.setEnabled(resolver, instance.id, false)
                }
            }
            return
        }
        if (intent.action == Intent.ACTION_TIMEZONE_CHANGED || intent.action == Intent.ACTION_TIME_CHANGED) {
            // The switch between 12- and 24-hour time sends TIME_SET with the new format and leaves
            // the clock as it was: the instances, a snoozed one among them, keep their times.
            if (intent.hasExtra("android.intent.extra.TIME_PREF_24_HOUR_FORMAT")) return
            for (alarm in Alarm.getAlarms(resolver, null, arrayOf<String?>(null))) {
                val instance = AlarmInstance.query(resolver, alarm.id)
                if (instance != null && instance.time > System.currentTimeMillis()) {
                    instance.time = alarm.nextRingTime(System.currentTimeMillis())
                    registerInstance(context, instance)
                }
            }
            return
        }
        val instance = AlarmInstance.query(resolver, intent.getLongExtra("instance_id", -1)) ?: return
        when (intent.getIntExtra("state", -1)) {
            FIRED_STATE -> {
                // The wake screen rings this one in place of one that still rings: that one is
                // missed, cleared and its alarm turned off as after a restart, with no ALARM_DONE to the screen.
                if (AlarmService.running && AlarmService.instanceId != instance.id) {
                    AlarmService.running = false
                    unregisterInstance(context, AlarmInstance(AlarmService.instanceId))
                    Alarm.setEnabled(resolver, AlarmService.instanceId, false)
                }
                AlarmService.running = true
                AlarmService.instanceId = instance.id
                val alarmIntent = Intent(ALARM_ACTION).setClass(context, MainActivity::class.java)
                    .putExtra("_id", instance.id)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(alarmIntent)
            }
            SNOOZE_STATE -> {
                AlarmService.running = false
                instance.time = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(SNOOZE_MINUTES)
                registerInstance(context, instance)
            }
            DISMISSED_STATE -> {
                AlarmService.running = false
                unregisterInstance(context, instance)
                Alarm.setEnabled(resolver, instance.id, false)
            }
        }
    }

    companion object {
        private const val SNOOZE_STATE = 4
        private const val FIRED_STATE = 5
        private const val DISMISSED_STATE = 7
        private const val SNOOZE_MINUTES = 10L
        private const val ALARM_ACTION = "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED"

        /** The broadcast that asks the module to move [instance] to [state]; [tag] tells who asks. */
        @JvmStatic
        fun createStateChangeIntent(context: Context, tag: String, instance: AlarmInstance?, state: Int): Intent =
            Intent("change_state")
                .setClass(context, AlarmStateManager::class.java)
                .putExtra("tag", tag)
                .putExtra("instance_id", instance?.id ?: -1L)
                .putExtra("state", state)

        /** Keeps [instance] and has AlarmManager fire it at its time. */
        @JvmStatic
        fun registerInstance(context: Context, instance: AlarmInstance) {
            AlarmInstance.addInstance(context.contentResolver, instance)
            val operation = fireIntent(context, instance)
            if (AlarmScheduler.canScheduleExactAlarms(context)) {
                AlarmScheduler.setExact(context, instance.time, operation)
            } else {
                AlarmHelper.setAlarm(context, instance.time, operation)
            }
        }

        /** Clears [instance] from the instances and from AlarmManager; one that rings stops ringing on the main screen. */
        @JvmStatic
        fun unregisterInstance(context: Context, instance: AlarmInstance) {
            if (AlarmService.running && AlarmService.instanceId == instance.id) {
                AlarmService.running = false
                context.sendBroadcast(Intent("deskclock.ALARM_DONE").setPackage(context.packageName).putExtra("reason", "UNREGISTERED"))
            }
            AlarmInstance.deleteInstance(context.contentResolver, instance.id)
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(fireIntent(context, instance))
        }

        private fun fireIntent(context: Context, instance: AlarmInstance): PendingIntent =
            PendingIntent.getBroadcast(
                context, instance.id.toInt(), createStateChangeIntent(context, "SCHEDULED", instance, FIRED_STATE),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
    }
}
