/*
 * Schedules and receives the one-shot alarm used to retry starting the ongoing-notification
 * service. The controller calls scheduleAlarm after a boot-time start fails with an exact-alarm
 * error. The alarm's broadcast carries the START action back to onReceive, which hands it to the
 * controller as a start attempt with reason "alarm".
 */
package yo.host.service

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.host3.Host
import core.Log
import platform.AlarmScheduler
import n5.PendingIntentHelper

class OngoingNotificationServiceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.debug("OngoingNotificationServiceReceiver", "onReceive: $intent")
        // Null intents and any action other than START are ignored.
        if (intent == null) return
        if ("yo.host.service.START" == intent.action) {
            val controller = Host.ongoingNotificationService
            // If Host holds no controller, the alarm is dropped without a retry.
            controller?.onServiceAlarm()
        }
    }

    companion object {
        fun scheduleAlarm(context: Context) {
            val canScheduleExact = AlarmScheduler.canScheduleExactAlarms(context)
            Log.debug("OngoingNotificationServiceReceiver", "scheduleAlarm: canScheduleExactAlarms=$canScheduleExact")
            // Without exact-alarm permission nothing is scheduled, and the failed start is not
            // retried.
            if (!canScheduleExact) return
            val intent = Intent(context, OngoingNotificationServiceReceiver::class.java)
            intent.setPackage(context.packageName)
            intent.setAction("yo.host.service.START")
            // FLAG_CANCEL_CURRENT cancels any matching pending intent first, so scheduling again
            // replaces the earlier alarm. The trigger time is one second after the current
            // wall-clock time.
            val pendingIntent = PendingIntentHelper.getBroadcast(
                context,
                42,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT
            )

            // Trigger the Alarm
            AlarmScheduler.setExact(
                context,
                System.currentTimeMillis() + 1000L,
                pendingIntent
            )
        }
    }
}
