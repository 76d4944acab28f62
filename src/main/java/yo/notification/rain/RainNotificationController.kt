/*
 * Runs a once-a-day morning rain warning for the home location. start registers listeners on the
 * options and on the home location, and each change goes through syncAlarm, which either sets the
 * check alarm for CHECK_HOUR at home or, with the umbrella option off, cancels the alarm, the
 * notification and the scheduled check. When the alarm fires, onCheckAlarm queues a unique
 * WorkManager chain that loads the weather and then runs the notification work, and it moves the
 * alarm to the next day. showRainNotification records the day in GeneralOptions.lastRainCheckDay,
 * scans the home forecast and posts the warning. It also sets a second alarm that takes the
 * warning down.
 */
package yo.notification.rain

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.log.Logger
import i18n.Localizer
import icons.WeatherIcons
import n5.PendingIntentHelper
import notifications.NotificationOptions
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import time.TimeUtils
import util.AlarmHelper
import util.NotificationChannels
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.options.GeneralOptions
import java.util.concurrent.TimeUnit

/**
 * The morning rain warning: once a day, in the morning at home, loads the weather for home and
 * shows a notification when today's forecast has rain.
 */
class RainNotificationController(private val context: Context) {
    /**
     * Set by start and cleared by stop; onCheckAlarm and syncAlarm do nothing while it is false.
     */
    private var started = false
    private val locationManager = YoModel.locationManager
    /**
     * Created on first use and selected to "#home", so it follows whichever location is home;
     * start and stop add and remove the home listener on this instance.
     */
    private val homeLocation: Location by lazy { createHomeLocation() }

    /**
     * True while the weather for the check is being loaded or the notification is being shown.
     */
    var isChecking = false

    /**
     * Set by [showNow]: the next check ignores the time of day and the once-a-day rule.
     */
    var isManualCheckRequested = false
        private set

    /**
     * Held in a field so that stop can remove the same instance that start added; any options
     * change, such as turning the umbrella option on or off, re-syncs the alarm.
     */
    private val optionsListener: (Any?) -> Unit = { syncAlarm() }

    /**
     * Only deltas that touch home reschedule; other location changes leave the alarm as it is.
     */
    private val homeListener = ObjectEventListener<Event> { if ((it.data as LocationDelta).home) syncAlarm() }

    /**
     * True from [CHECK_HOUR] at home until the check of the day has run.
     */
    val isCheckTimeReached: Boolean
        get() = TimeUtils.getHours(getHomeTime()) >= CHECK_HOUR && !isCheckedToday()

    /**
     * True outside the morning hours at home, when a rain warning is of no use.
     */
    val isInSilenceTime: Boolean
        get() {
            if (isManualCheckRequested) return false
            // With CHECK_HOUR 7 and SILENCE_HOUR 11, the hours 7 to 10 are open and hour 6 or 11
            // onward are silent.
            val hour = TimeUtils.getHours(getHomeTime())
            return hour < CHECK_HOUR || hour >= SILENCE_HOUR
        }

    /**
     * started must be set before syncAlarm, which returns early otherwise.
     */
    fun start() {
        Logger.info(LOG_TAG, "start")
        started = true
        YoModel.options.onChange.add(optionsListener)
        homeLocation.onChange.add(homeListener)
        syncAlarm()
    }

    /**
     * started is cleared first, so an alarm that arrives after stop is ignored.
     */
    fun stop() {
        Logger.info(LOG_TAG, "stop")
        started = false
        YoModel.options.onChange.remove(optionsListener)
        homeLocation.onChange.remove(homeListener)
        cancelAlarm()
        WeatherUpdateWorker.cancelScheduledCheck(context)
    }

    fun getLocation(): Location = homeLocation

    fun onCheckAlarm() {
        Logger.info(LOG_TAG, "onCheckAlarm")
        if (!started) return
        enqueueCheck()
        // Passing true means the check is already queued, so the alarm goes to tomorrow's
        // CHECK_HOUR rather than 10 seconds later.
        scheduleNextCheck(true)
    }

    /**
     * Runs the check at once, whatever the time of day.
     */
    fun showNow() {
        // Read and cleared by showRainNotification; until then it also keeps isInSilenceTime
        // false.
        isManualCheckRequested = true
        enqueueCheck()
    }

    /**
     * Tries the check again an hour later.
     */
    fun scheduleRetry() {
        Logger.info(LOG_TAG, "scheduleRetry")
        // Uses the check alarm's own PendingIntent, so the retry is the same alarm that
        // cancelAlarm cancels.
        AlarmHelper.setAlarm(context, System.currentTimeMillis() + RETRY_DELAY_MS, createCheckPendingIntent())
    }

    /**
     * Shows the warning when today's remaining forecast at home has rain; the check of the day is
     * done either way.
     */
    fun showRainNotification() {
        // A manual check does not count as the day's check. The day is stored before the forecast
        // is read, so a missing location info or a dry forecast still ends the day's check.
        val manual = isManualCheckRequested
        isManualCheckRequested = false
        if (!manual) {
            GeneralOptions.lastRainCheckDay = TimeUtils.getDay(getHomeTime())
            YoModel.options.apply()
        }
        val info = homeLocation.info ?: return
        if (!hasRainToday(info.timeZone)) {
            Logger.info(LOG_TAG, "showRainNotification: no rain today")
            return
        }
        NotificationChannels.createChannel(
            context, CHANNEL_ID, Localizer.translate("Rain warning in the morning"), null, NotificationManager.IMPORTANCE_HIGH
        )
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
        builder.setSmallIcon(WeatherIcons.RAIN)
        builder.setAutoCancel(true)
        builder.setContentTitle(Localizer.translate("Rain today"))
        builder.setContentText(info.formatTitle())
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        // The launch intent can be null, and then the notification has no tap action; its extras
        // open the app on home in live mode.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        if (launchIntent != null) {
            launchIntent.addCategory("rain_notification")
            launchIntent.putExtra("locationId", locationManager.resolveHomeId())
            launchIntent.putExtra("live", true)
            builder.setContentIntent(
                PendingIntentHelper.getActivity(context, REQUEST_TAP, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            )
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIFICATION_ID, builder.build())
        scheduleCancelAlarm(info.timeZone)
    }

    /**
     * Takes the warning down at 01:00 of the next day at home, as the temperature-leap warning is.
     */
    private fun scheduleCancelAlarm(timeZone: Float) {
        // Example: at home time 15:30, adding a day gives 15:30 tomorrow, its day start is 00:00
        // tomorrow, and one hour more is 01:00; the alarm converts this local time to GMT using
        // the zone hours. The RTC type does not wake the device.
        val cancelTime = TimeUtils.getDayStart(getHomeTime() + DAY_MS) + 3_600_000L
        val intent = Intent(context, CancelNotificationReceiver::class.java)
        val pendingIntent = PendingIntentHelper.getBroadcast(context, REQUEST_CANCEL, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.set(AlarmManager.RTC, TimeUtils.localToGmt(cancelTime, timeZone), pendingIntent)
    }

    /**
     * Looks only at intervals that overlap the span from now to 23.99 h (23:59) of today at home.
     * Intervals that have already ended or begin after that are skipped. The first rain interval
     * returns true, and an empty forecast returns false.
     */
    private fun hasRainToday(timeZone: Float): Boolean {
        val forecast = homeLocation.weather.forecast
        val now = System.currentTimeMillis()
        val dayEndGmt = TimeUtils.localToGmt(TimeUtils.withHours(TimeUtils.getLocalNow(timeZone), 23.99f), timeZone)
        for (interval in forecast.forecastIntervals) {
            if (interval.end <= now || interval.start >= dayEndGmt) continue
            if (interval.weather.sky.precipitation.isRain) return true
        }
        return false
    }

    private fun syncAlarm() {
        if (!started) return
        if (NotificationOptions.umbrella.isEnabled) {
            scheduleNextCheck(false)
        } else {
            cancelAlarm()
            cancelNotification()
            WeatherUpdateWorker.cancelScheduledCheck(context)
        }
    }

    /**
     * Sets the alarm to [CHECK_HOUR] at home: today when the check of the day is still due and
     * not yet queued, tomorrow otherwise.
     */
    private fun scheduleNextCheck(checkQueued: Boolean) {
        // Example: at 06:00 the target is 07:00 today. At 08:00, with the day unchecked and
        // nothing queued, it is 10 seconds from now. With the check queued, or at 12:00 (past
        // SILENCE_HOUR), it is 07:00 tomorrow.
        val homeTime = getHomeTime()
        var target = TimeUtils.withHours(homeTime, CHECK_HOUR.toFloat())
        if (target <= homeTime) {
            target = if (checkQueued || isCheckedToday() || TimeUtils.getHours(homeTime) >= SILENCE_HOUR) {
                TimeUtils.withHours(homeTime + DAY_MS, CHECK_HOUR.toFloat())
            } else {
                homeTime + 10_000L
            }
        }
        // target and homeTime are both on the home clock, so only their difference is added to the
        // system time, and no zone conversion is needed.
        val whenGmt = System.currentTimeMillis() + (target - homeTime)
        AlarmHelper.setAlarm(context, whenGmt, createCheckPendingIntent())
    }

    private fun enqueueCheck() {
        // The weather work waits for a connection and retries with exponential backoff starting at
        // 5 minutes. The notification work runs only after it succeeds. With the unique name and
        // KEEP, a chain that is still pending or running makes later enqueues do nothing, so
        // alarms and showNow do not stack checks.
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        val weatherWork = OneTimeWorkRequest.Builder(WeatherUpdateWorker::class.java)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
            .build()
        val notifyWork = OneTimeWorkRequest.Builder(NotificationWorker::class.java).build()
        WorkManager.getInstance(context)
            .beginUniqueWork("rain_check", ExistingWorkPolicy.KEEP, weatherWork)
            .then(notifyWork)
            .enqueue()
    }

    /**
     * Compares the stored day with the day of the home clock, so "today" follows the home time
     * zone.
     */
    private fun isCheckedToday(): Boolean = GeneralOptions.lastRainCheckDay == TimeUtils.getDay(getHomeTime())

    /**
     * Falls back to the device clock while the home location has no info.
     */
    private fun getHomeTime(): Long = homeLocation.info?.time ?: System.currentTimeMillis()

    private fun createCheckPendingIntent(): PendingIntent {
        val intent = Intent(context, CheckAlarmReceiver::class.java)
        intent.setPackage(context.packageName)
        // The request code and flag are the same on every call, so each call yields an equal
        // PendingIntent, which lets a new alarm and cancelAlarm refer to the one that is already
        // set.
        return PendingIntentHelper.getBroadcast(context, REQUEST_CHECK, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun cancelAlarm() {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(createCheckPendingIntent())
    }

    private fun cancelNotification() {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(NOTIFICATION_ID)
    }

    private fun createHomeLocation(): Location {
        val location = Location(locationManager, "rainNotification")
        location.select("#home")
        return location
    }

    companion object {
        private const val LOG_TAG = "RainNotificationController"
        private const val CHANNEL_ID = "warnings"

        /**
         * The id [CancelNotificationReceiver] cancels.
         */
        const val NOTIFICATION_ID = 32
        /**
         * Distinct request codes keep the check, tap and cancel PendingIntents apart.
         */
        private const val REQUEST_CHECK = 42
        private const val REQUEST_TAP = 43
        private const val REQUEST_CANCEL = 44
        /**
         * Both are hours on the home clock: the check opens at CHECK_HOUR, and from SILENCE_HOUR
         * on it waits for the next day.
         */
        private const val CHECK_HOUR = 7
        private const val SILENCE_HOUR = 11
        private const val RETRY_DELAY_MS = 3_600_000L
        private const val DAY_MS = 86_400_000L
    }
}
