/*
 * Schedules a daily check, inside a 13:00–15:00 window of the home location's local time, that
 * compares tomorrow's daytime forecast temperatures with the same hours one day earlier and posts
 * a notification when the rounded difference reaches a remotely configured threshold. start
 * registers listeners for TV status, option changes and location manager changes, then syncs the
 * enabled flag; enabling sets an AlarmManager alarm through scheduleNextCheck, and onAlarm
 * enqueues a WorkManager chain of a weather update followed by NotificationWorker.
 * performValreFenCheck gates on isLeapCheckAllowed, picks an interval with findValreFen, shows the
 * notification, schedules its cancellation for 01:00 of the next home day, and records the check
 * time in GeneralOptions.lastValreFenCheckGmt before rescheduling. A developer-only manual check
 * bypasses the gates, uses a threshold of 1 and runs against the currently selected location.
 */
package app.valrefen

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import core.DeviceProfile
import app.log.Logger
import core.Threads

import build.BuildFlags

import app.host3.Host

import i18n.Localizer

import app.main.MainActivityIntents

import core.DebugFlags
import core.Platform

import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.createListener

import app.services.AnalyticsFacade
import app.services.CrashlyticsFacade

import notifications.NotificationOptions
import app.valrefen.TemperatureReader.getIntervalTemperature

import theme.NotificationColors

import time.TimeUtils

import util.AlarmHelper
import util.NotificationChannels
import util.NotificationSupport
import n5.PendingIntentHelper

import app.image.Check

import app.widget.remoteviews.RemoteViewUtil

import java.util.concurrent.TimeUnit

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.random.Random

import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.LocationManagerDelta
import yo.lib.mp.model.options.GeneralOptions
import yo.notification.valrefen.CancelNotificationReceiver
import yo.notification.valrefen.CheckAlarmReceiver
import yo.notification.valrefen.NotificationWorker
import yo.notification.valrefen.WeatherUpdateWorker

/**
 * Shows a notification when tomorrow's daytime temperature differs noticeably from today's.
 */
class ValreFenNotificationController(myContext: Context) {

    private val appContext: Context = myContext
    /**
     * Set by start and cleared by stop; scheduling, alarms and enqueueing are skipped or rejected
     * while false.
     */
    private var started = false
    /**
     * While true, isLeapCheckAllowed and isInSilenceHours let the check through, the threshold
     * drops to 1, and a shown notification does not record the check time; it is reset 5 seconds
     * after the check ends.
     */
    private var manualCheckPending = false
    /**
     * Captured at start; onHomeLocationChanged schedules a check only when this was null and the
     * manager now reports a fixed home.
     */
    private var fixedHomeId: String? = null
    /**
     * Mirrors NotificationOptions.valreFen.isEnabled as applied by onControllerEnabled and
     * onControllerDisabled, so syncEnabledState can skip calls that change nothing.
     */
    private var enabled = false
    /**
     * When true, isCheckedToday and isInSilenceHours return false and initLastCheckTime does
     * nothing.
     */
    private var checksDisabled = false
    /**
     * Built on first use by createHomeLocation, so the Location is tied to the location manager
     * only once getLocation is called.
     */
    private val homeLocation by lazy { createHomeLocation() }
    private val locationManager: LocationManager = Host.model.locationManager
    /**
     * Main-thread handler used to clear the manual-check flag after a delay.
     */
    private val handler = Threads.getMain().handler
    private var tvMode = DebugFlags.tvMode


    /**
     * Listeners are added before syncEnabledState so that an enable that happens during start
     * already sees started as true and can schedule.
     */
    fun start() {
        Logger.info("ValreFenNotificationController", "start")

        started = true

        DeviceProfile.tvStatusEvent.add(::onTvStatusChange)
        YoModel.options.onChange.addListener(optionsChangeListener)

        fixedHomeId = locationManager.fixedHomeId
        locationManager.onChange.add(::onLocationManagerUpdate)

        // Must run before syncEnabledState: a missing last-check time is set to now, so the first
        // scheduled check lands on a later day.
        initLastCheckTime()
        syncEnabledState()
    }

    /**
     * Clears started before onControllerDisabled, which cancels the notification, the alarm and
     * any queued check work.
     */
    fun stop() {
        Logger.info("ValreFenNotificationController", "stop")

        started = false

        DeviceProfile.tvStatusEvent.remove(::onTvStatusChange)
        YoModel.options.onChange.removeListener(optionsChangeListener)
        locationManager.onChange.remove(::onLocationManagerUpdate)

        onControllerDisabled()
    }

    /**
     * Throws IllegalStateException unless start was called; for non-developers it returns without
     * effect.
     */
    fun requestManualCheck() {
        check(this.started) { "Check failed." }

        if (!DebugFlags.isDeveloper) return

        val homeId = locationManager.selectedId
        // Points the private Location at the currently selected location instead of home;
        // performValreFenCheck switches it back to "#home" when done.
        this.getLocation().select(homeId)
        this.manualCheckPending = true

        // Drop any pending check work before enqueuing a new one
        WorkManager.getInstance(appContext).cancelUniqueWork("temperature_change_check")

        // Cancelling first matters because enqueueLeapCheck uses ExistingWorkPolicy.KEEP, which
        // would otherwise keep the older pending chain and drop this one.
        this.enqueueLeapCheck()
    }


    /**
     * Gates are checked in order: started, manual override, enabled, fixed home, silence hours,
     * already checked today; the first failing gate decides the result.
     */
    fun isLeapCheckAllowed(): Boolean {
        if (!started) return false

        if (manualCheckPending) return true

        // check if enabled
        val enabledOk = enabled
        Check.assertTrue(enabledOk, "Controller disabled")
        if (!enabledOk) return false

        // verify location
        val homeOk = !hasFixedHome()
        Check.assertTrue(!homeOk, "Home location NOT set")
        if (homeOk) return false // no location

        // verify time
        if (isInSilenceHours()) {
            Logger.info("ValreFenNotificationController", "verifyLeapCheckAllowed: not allowed during silence hours")
            return false
        }
        // Compares home-local days, so a check recorded late yesterday in home time does not block
        // today.
        val checkedToday = isCheckedToday()

        // verify if been checked today yet
        Check.assertFalse(checkedToday, "Check already performed today")
        if (checkedToday) return false
        return true
    }

    fun getLocation(): Location {
        return homeLocation
    }

    /**
     * Called when the check alarm fires; on a TV device the problem is only reported, and the work
     * is still enqueued if started.
     */
    fun onAlarm() {
        Logger.info("ValreFenNotificationController", "onAlarm")
        checkNotTv()

        if (!started) return

        enqueueLeapCheck()
    }

    /**
     * Reacts only to deltas whose home flag is set, and only while a fixed home exists.
     */
    fun onHomeLocationChanged(e: Event) {
        if (!this.hasFixedHome())
            return

        // The event data is cast to LocationManagerDelta without a type check, so any other
        // payload throws ClassCastException.
        val homeChange = e.data
        if (!(homeChange as LocationManagerDelta).home) {
            return
        }

        Logger.debug("ValreFenNotificationController", "onLocationManagerChange: home changed")

        // Schedules only on the transition from no fixed home to a fixed one; later changes of an
        // already fixed home do not reschedule.
        if (this.fixedHomeId == null && locationManager.fixedHomeId != null) {
            this.fixedHomeId = locationManager.fixedHomeId
            if (this.enabled) {
                this.scheduleNextCheck()
                return
            }
        }
    }

    fun scheduleNextCheck() {
        Logger.info("ValreFenNotificationController", "scheduleNextCheck")
        checkNotTv()

        if (!started) return
        // The alarm time comes from home local time mapped onto the system clock; the
        // PendingIntent uses request code 41, so a new alarm replaces the previous one.
        val whenGmt = this.getNextCheckAlarmTimeGmt()
        val operation = this.createCheckPendingIntent(this.appContext)
        AlarmHelper.setAlarm(this.appContext, whenGmt, operation)
        // Runs after the alarm is set and only reports; it never changes the scheduled time.
        validateNextCheckTime(whenGmt)
    }

    fun performValreFenCheck() {
        checkNotTv()
        // For a manual check this is always true, so the first branch only handles regular checks.
        val isCheckAllowed = isLeapCheckAllowed()
        if (!isCheckAllowed) {
            markCheckedAndReschedule()
            return
        }

        val locationInfo = getLocation().info
        if (locationInfo == null) {
            val isDebug = DebugFlags.isDebug
            // Outside debug builds a missing location info is treated as fatal; in debug builds
            // the check is recorded and rescheduled instead.
            if (!isDebug) throw IllegalStateException("Location info NOT available")
            markCheckedAndReschedule()
            if (this.manualCheckPending) {
                this.getLocation().select("#home")
                this.handler.postDelayed({this.clearManualCheck()}, 5_000L)
            }
            return
        }
        val leapInfo = findValreFen()
        val timezone = locationInfo.timeZone
        // The debug log converts both interval times to home local time before formatting.
        if (DebugFlags.isDebug && leapInfo != null) {
            val startTimeLt = TimeUtils.gmtToLocal(leapInfo.startTime, timezone)
            val endTimeLt = TimeUtils.gmtToLocal(leapInfo.endTime, timezone)
            Logger.debug(
                "ValreFenNotificationController",
                "performValreFenCheck: found leap at " +
                        TimeUtils.formatTime(startTimeLt) + " temp = " + leapInfo.startValue + ", today at " +
                        TimeUtils.formatTime(endTimeLt) + " temp = " + leapInfo.endValue + ", "
            )
        }
        val remoteConfigFilterTemp = YoModel.remoteConfig.getLongParameter("temperature_leap_threshold")

        // A manual check reports any detected change
        val threshold = if (this.manualCheckPending) 1 else remoteConfigFilterTemp.toInt()
        val hasSignificantLeap = leapInfo != null && isLeapSignificant(leapInfo.endValue, leapInfo.startValue, threshold)
        if (!hasSignificantLeap) {
            markCheckedAndReschedule()
            if (this.manualCheckPending) {
                this.getLocation().select("#home")
                this.handler.postDelayed({this.clearManualCheck()}, 5_000L)
            }
            return
        }
        // show notification and save fact of performing
        val builder = LeapNotificationDataBuilder()
        builder.setInterval(leapInfo)
        val info = getLocation().info
        // formatTitle may yield null, in which case the notification gets an empty location name.
        var cityName = info?.formatTitle()
        if (cityName == null) {
            cityName = ""
        }

        builder.setLocationName(cityName)
        builder.setTimeZone(timezone)

        showLeapNotification(builder.build())

        // Sets the 01:00 next-day cancel alarm after the notification is shown, so the
        // notification does not stay past that time.
        scheduleCancelAlarm()

        // A manual check that shows a notification leaves the last-check time and the schedule
        // untouched.
        if (!this.manualCheckPending) {
            this.markCheckedAndReschedule()
        }

        if (this.manualCheckPending) {
            // Restores the home selection right away but clears the manual flag only after 5
            // seconds on the main thread.
            this.getLocation().select("#home")
            this.handler.postDelayed({this.clearManualCheck()}, 5_000L)
        }
    }

    private fun initLastCheckTime() {
        if (this.checksDisabled) return
        val lastCheck = GeneralOptions.lastValreFenCheckGmt
        // Zero means no check has ever been recorded; storing now makes isCheckedToday true today,
        // so getNextCheckAlarmTimeGmt schedules for tomorrow.
        if (lastCheck == 0L) {
            GeneralOptions.lastValreFenCheckGmt = Platform.gmtNow()
            YoModel.options.apply()
        }
    }

    private fun scheduleCancelAlarm() {
        val context = this.appContext
        val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Request code 38 with FLAG_UPDATE_CURRENT means each call replaces the previous cancel
        // alarm rather than adding another.
        val pendingIntent = PendingIntentHelper.getBroadcast(context, 38, Intent(context, CancelNotificationReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
        // 01:00 of the next home day
        val cancelTime = TimeUtils.getDayStart(this.getHomeTime() + 86_400_000L) + 3_600_000L
        val timeZone = this.getHomeInfo().timeZone
        // cancelTime is in home local time, so it is converted with the home time zone before
        // being given to AlarmManager.
        val alarmTime = TimeUtils.localToGmt(cancelTime, timeZone)

        if (DebugFlags.isDebug) {
            val interval = alarmTime - System.currentTimeMillis()
            val delayText = TimeUtils.formatDuration(interval)
            Logger.info("ValreFenNotificationController", "scheduleNotificationCancel: after $delayText")
        }
        // AlarmManager.RTC does not wake the device, so delivery can wait until the device wakes.
        alarmMgr.set(AlarmManager.RTC, alarmTime, pendingIntent)
    }

    /**
     * cancelAlarm builds the same intent and request code 41, so AlarmManager treats both
     * PendingIntents as the same one and can cancel the alarm.
     */
    private fun createCheckPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, CheckAlarmReceiver::class.java)
        intent.setPackage(context.getPackageName())
        return PendingIntentHelper.getBroadcast(context, 41, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Reads the cached info of whichever id the manager resolves as home, independent of what the
     * private Location has selected.
     */
    private fun getHomeInfo(): LocationInfo {
            return LocationInfoCache.get(locationManager.resolveHomeId())
    }

    private fun isInSilenceHours(): Boolean {
        if (manualCheckPending) return false
        if (checksDisabled) return false
        // Example: at 14:20 home time the hour is 14 and the check is allowed; at 15:00 or 12:59
        // it is silent.
        val hour = TimeUtils.getHours(this.getHomeTime())
        return hour >= 15 || hour < 13 // silent from 15:00 to 13:00 next day
    }

    private fun isCheckedToday(): Boolean {
        if (this.checksDisabled) return false
        // Days are compared in home local time, the days of the check's hours.
        val currentDay = TimeUtils.getDay(getHomeTime())
        val lastDay = TimeUtils.getDay(TimeUtils.gmtToLocal(GeneralOptions.lastValreFenCheckGmt, getHomeInfo().timeZone))
        return lastDay == currentDay
    }

    private fun hasFixedHome(): Boolean {
        return locationManager.fixedHomeId != null
    }

    private fun getHomeTime(): Long {
        return getHomeInfo().time
    }

    /**
     * Picks the next check time in home local time and converts it to a system alarm time.
     */
    private fun getNextCheckAlarmTimeGmt(): Long {
        // homeTime is home local time, so all window math below happens in local time before being
        // shifted onto the system clock.
        val homeTime = this.getHomeTime()
        val hours = TimeUtils.getHours(homeTime)
        val targetMillis =
            if (!isCheckedToday() && hours < 15) {
                if (hours >= 13 && hours < 15) {
                    homeTime + 10_000
                } else {
                    // a random moment between 13:00 and 15:00 today
                    val windowStart = TimeUtils.getDayStart(homeTime) + 46_800_000L
                    val randomOffset = Random.nextFloat() * 7_200_000L
                    windowStart + randomOffset.toLong()
                }
            } else {
                // a random moment between 13:00 and 15:00 tomorrow
                val windowStart = TimeUtils.getDayStart(homeTime + 86_400_000L) + 46_800_000L
                val randomOffset = Random.nextFloat() * 7_200_000L
                windowStart + randomOffset.toLong()
            }
        // Only the offset is carried over: a target of 13:45 local at 09:30 local gives 4 h 15 min
        // added to System.currentTimeMillis().
        val timeFromNow = targetMillis - homeTime
        val resultTs = System.currentTimeMillis() + timeFromNow
        if (DebugFlags.isDebug) {
            val base = "now=" + TimeUtils.formatTime(homeTime) + " nextCheckAt=" + TimeUtils.formatTime(targetMillis) +
                    ", alarmGmt=" + TimeUtils.formatTime(resultTs)
            Logger.info("ValreFenNotificationController", "getNextCheckAlarmTimeGmt: $base")
        }
        return resultTs
    }

    /**
     * Records now in GeneralOptions, persists it, then schedules; because isCheckedToday is then
     * true, the next alarm lands in tomorrow's window.
     */
    private fun markCheckedAndReschedule() {
        GeneralOptions.lastValreFenCheckGmt = Platform.gmtNow()
        YoModel.options.apply()
        this.scheduleNextCheck()
    }

    /**
     * Returns null when the location has no info, when no forecast point matches the end of
     * tomorrow's day window, or when no pair of temperatures is available.
     */
    private fun findValreFen(): ValueInterval? {
        val locationInfo = getLocation().info
        var interval: ValueInterval? = null
        if (locationInfo != null) {
            val tz = locationInfo.timeZone
            // The window runs from 06:00 to about 23:59 of tomorrow in the location's local time,
            // converted to GMT to search the forecast.
            val tomorrowLocal = TimeUtils.getLocalNow(tz) + 86_400_000L
            val dayStartLocal = TimeUtils.withHours(tomorrowLocal, 6f)
            val dayEndLocal = TimeUtils.withHours(tomorrowLocal, 23.99f)
            val dayStartGmt = TimeUtils.localToGmt(dayStartLocal, tz)
            val dayEndGmt = TimeUtils.localToGmt(dayEndLocal, tz)

            val currentForecastHome = getLocation().weather.forecast
            var startIndex = currentForecastHome.findForecastPointIndexForGmt(dayStartGmt)
            // A missing start point falls back to the first interval; a missing end point (-1)
            // leaves the loop range empty.
            if (startIndex == -1) startIndex = 0
            val endIndex = currentForecastHome.findForecastPointIndexForGmt(dayEndGmt)

            val intervals = currentForecastHome.forecastIntervals
            // Compare tomorrow's daytime forecast with the same hours today
            for (i in startIndex..endIndex) {
                val tomorrowInterval = intervals[i]
                val startGmt = tomorrowInterval.start
                // Each tomorrow interval is paired with the forecast interval starting exactly 24
                // hours earlier; intervals without a partner or without a temperature are skipped.
                val prevDayGmt = startGmt - 86_400_000L
                val prevDateInterval = currentForecastHome.findForecastIntervalForGmt(prevDayGmt)
                if (prevDateInterval != null) {
                    val yesterdayTemperature = getIntervalTemperature(prevDateInterval)
                    if (yesterdayTemperature != null) {
                        val todayTemperature = getIntervalTemperature(tomorrowInterval)
                        if (todayTemperature != null) {
                            // The first complete pair is always kept; a later pair replaces it
                            // only when its absolute difference is greater than the stored
                            // interval's valueRange.
                            if (interval == null || !(abs(todayTemperature - yesterdayTemperature) <= interval.valueRange)) {
                                interval = ValueInterval(startGmt, todayTemperature, prevDayGmt, yesterdayTemperature)
                            }
                        }
                    }
                }
            }
        }

        return interval
    }

    private fun clearManualCheck() {
        this.manualCheckPending = false
    }

    /**
     * The id "temperatureNotification" gives this controller its own Location object, separate
     * from the app's selected location.
     */
    private fun createHomeLocation(): Location {
        val location = Location(locationManager, "temperatureNotification")
        location.select("#home")
        return location
    }

    private fun cancelAlarm() {
        val operation = createCheckPendingIntent(this.appContext)
        val alarmManager = this.appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(operation)
    }

    private fun cancelNotification() {
        val notificationMgr = this.appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Id 33 is the same id showLeapNotification posts with, so this removes that notification.
        notificationMgr.cancel(33)
    }

    companion object ValreFenCriteria {
        /**
         * Both values are rounded before subtracting. Example: 12.4 and 16.6 round to 12 and 17, a
         * change of 5, which passes a threshold of 4; 12.4 and 12.6 round to 12 and 13 and pass a
         * threshold of 1.
         */
        fun isLeapSignificant(endValue: Float, startValue: Float, neededValue: Int): Boolean {
            val start = startValue.roundToInt()
            val end = endValue.roundToInt()
            val valueRange = end - start
            return abs(valueRange) >= neededValue
        }
    }



    /**
     * Every options change re-reads the enabled flag; the event payload is ignored.
     */
    private val optionsChangeListener = createListener<Any?> {onEnabledChanged(it)}

    private fun onLocationManagerUpdate(e: Event?) {
        if (e != null) onHomeLocationChanged(e)
    }

    /**
     * Only a switch to TV while running has an effect: the controller stops itself.
     */
    private fun onTvStatusChange(isTv: Boolean?) {
        if (isTv == null) {
            throw IllegalStateException("Required value was null.")
        }

        val isStarted = started
        Logger.info("ValreFenNotificationController", "onTvStatusChange: isTv=" + isTv + ", started=" + isStarted);
        if (isTv && started) this.stop()
    }

    private fun onEnabledChanged(value: Any?) {
        syncEnabledState()
    }
    /**
     * Acts only when the stored flag differs from the option, so repeated notifications of the
     * same value do nothing.
     */
    private fun syncEnabledState() {
        val enabledNow = NotificationOptions.valreFen.isEnabled
        if (this.enabled == enabledNow) return
        if (enabledNow) onControllerEnabled() else onControllerDisabled()
    }

    /**
     * Also cancels queued unique work, so a check chain already in WorkManager does not run after
     * disabling.
     */
    private fun onControllerDisabled() {
        Logger.info("ValreFenNotificationController", "onControllerDisabled")
        this.enabled = false
        cancelNotification()
        cancelAlarm()
        WorkManager.getInstance(appContext).cancelUniqueWork("temperature_change_check")
    }

    private fun onControllerEnabled() {
        Logger.info("ValreFenNotificationController", "onControllerEnabled")
        enabled = true
        // Clears any earlier alarm first; without a fixed home no alarm is set until
        // onHomeLocationChanged sees one appear.
        cancelAlarm()

        if (!hasFixedHome()) {
            Logger.info("ValreFenNotificationController", "onControllerEnabled: home Location not set")
            return
        }
        scheduleNextCheck()
    }

    /**
     * Throws IllegalStateException unless started. The weather update needs a connected network,
     * starts after 1 second and retries with exponential backoff from 5 minutes;
     * NotificationWorker runs only after it succeeds.
     */
    private fun enqueueLeapCheck() {
        check(started) { "Check failed." }

        Logger.infoFormat("ValreFenNotificationController", "enqueue: after %d sec", 1L)
        val workManager = WorkManager.getInstance(this.appContext)
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val input = Data.Builder()
            .putString("reason", "valreFenCheck")
            .build()


        val weatherWork = OneTimeWorkRequest.Builder(WeatherUpdateWorker::class.java)
            .setInitialDelay(1_000, TimeUnit.MILLISECONDS)
            .setConstraints(constraints)
            .setInputData(input)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
            .build()


        val notifyWork = OneTimeWorkRequest.Builder(NotificationWorker::class.java).build()


        if (BuildFlags.isWorkEnabled) {
            // KEEP leaves an already pending chain with this unique name in place, so repeated
            // alarms do not stack checks; nothing is enqueued when BuildFlags.isWorkEnabled is
            // false.
            val chain = workManager.beginUniqueWork("temperature_change_check", ExistingWorkPolicy.KEEP, weatherWork)
            chain.then(notifyWork).enqueue()
        }
    }

    private fun validateNextCheckTime(nextCheckGmt: Long) {
        val lastCheckGmt = GeneralOptions.lastValreFenCheckGmt
        // The next check is expected to fall on a different home day than the last recorded check.
        // A next check on the same day is reported with both times attached.
        val timeZone = getHomeInfo().timeZone
        // Both times are converted to home local days before comparing; a same-day result is
        // asserted and sent to Crashlytics with both formatted times.
        val ok = TimeUtils.getDay(TimeUtils.gmtToLocal(lastCheckGmt, timeZone)) != TimeUtils.getDay(TimeUtils.gmtToLocal(nextCheckGmt, timeZone))
        Check.assertTrue(ok, "Invalid next check time")
        if (!ok) {
            val reporter = CrashlyticsFacade
            reporter.setString("last_check_at", formatTime(lastCheckGmt))
            reporter.setString("next_check_at", formatTime(nextCheckGmt))
            reporter.exception(Exception("Invalid next check time"))
        }
        // This comparison uses the raw GMT values; a next day earlier than the last check day is
        // only logged.
        if (TimeUtils.getDay(lastCheckGmt) > TimeUtils.getDay(nextCheckGmt)) {
            Logger.info("ValreFenNotificationController", "validateNextCheckTimeGmt: seems that user changed the time on device")
        }
    }

    /**
     * Reports to Crashlytics without throwing, so callers keep running on TV devices.
     */
    private fun checkNotTv() {
        if (DeviceProfile.isTv) {
            val e = IllegalStateException("Leap notification NOT allowed on TV")
            CrashlyticsFacade.exception(e)
        }
    }

    private fun formatTime(time: Long): String {
        // Shows the time in the home time zone, or "??" when formatting yields null.
        val timeStr = TimeUtils.formatTime(TimeUtils.gmtToLocal(time, getHomeInfo().timeZone))
        return timeStr ?: "??"
    }

    private fun showLeapNotification(data: LeapNotificationData) {
        Logger.info("ValreFenNotificationController", "showLeapNotification: " + data)
        // The channel is created on every call with high importance, before the builder refers to
        // its id.
        NotificationChannels.createChannel(
            appContext,
            "temperature_notification",
            Localizer.translate("Sudden warming or cooling"), null, NotificationManager.IMPORTANCE_HIGH
        )
        val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(appContext, "temperature_notification")
        builder.setAutoCancel(true)
        builder.setChannelId("temperature_notification")
        val iconResId: Int = data.smallIcon
        builder.setSmallIcon(iconResId)
        // On devices with group support the notification is its own group summary in the "leap"
        // group.
        if (NotificationSupport.supportsGroups()) {
            builder.setGroup("leap")
            builder.setGroupSummary(true)
        }

        val remoteView = RemoteViews(appContext.packageName, R.layout.temperature_leap_notification)

        // Each color from the theme is applied only when present; otherwise the layout's own color
        // stays.
        val notificationColors = NotificationColors.from(NotificationOptions.theme)

        val contentBackgroundColor = notificationColors.background
        if (contentBackgroundColor != null) {
            RemoteViewUtil.setBackgroundColor(remoteView, R.id.background, contentBackgroundColor)
        }

        // The icon is only shown below API 31
        val isVisible = Build.VERSION.SDK_INT < 31
        RemoteViewUtil.setVisibleOrGone(remoteView, R.id.icon, isVisible)
        if (isVisible) {
            remoteView.setImageViewResource(
                R.id.icon,
                data.icon
            )
            RemoteViewUtil.setOpaqueColorFilter(
                remoteView,
                R.id.icon,
                data.iconColor
            )
        }

        // Top line
        val topView = R.id.top
        remoteView.setTextViewText(topView, data.title)
        val topTextColor = notificationColors.top
        if (topTextColor != null) {
            remoteView.setTextColor(topView, topTextColor)
        }

        // set on tap action
        val mainActivityIntent = MainActivityIntents.createMainIntent(appContext)
        mainActivityIntent.addCategory("temperature_leap_notification")
        // The tap intent carries the resolved home id and the date and time from the notification
        // data; request code 37 with FLAG_UPDATE_CURRENT replaces extras of an earlier tap intent.
        mainActivityIntent.putExtra("locationId", locationManager.resolveHomeId())
        mainActivityIntent.putExtra("date", data.date)
        mainActivityIntent.putExtra("time", data.time)
        if (data.time == "") {
            mainActivityIntent.putExtra("live", true)
        }
        val context = appContext
        val tapActionPendingIntent = PendingIntentHelper.getActivity(
            context,
            37,
            mainActivityIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        builder.setContentIntent(tapActionPendingIntent)

        // Bottom line
        val bottomView = R.id.bottom
        remoteView.setTextViewText(bottomView, data.text)
        val bottomTextColor = notificationColors.bottom
        if (bottomTextColor != null) {
            remoteView.setTextColor(bottomView, bottomTextColor)
        }
        builder.setCategory("recommendation")
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        builder.setContentTitle(data.title)
        builder.setContentText(data.text)
        // The custom RemoteViews sets the collapsed content, while title and text are also set as
        // plain fields on the builder.
        builder.setContent(remoteView)

        // create notification
        val notification = builder.build()

        // show it
        manager.notify(33, notification)
        // Posted with id 33, which cancelNotification and the controller's disable path remove; an
        // analytics event is logged for each notification shown.
        AnalyticsFacade.logEvent("temperature_leap_notification", null)

    }

}
