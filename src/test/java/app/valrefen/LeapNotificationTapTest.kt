/*
 * Runs the path from the daily check alarm to a tap on the temperature-leap notification. It picks
 * a home in the check's hours from the local server's places and fixes it, so a CheckAlarmReceiver
 * alarm gets scheduled. It then calls that receiver by hand and waits for notification 33. Finally
 * it opens the main screen with that notification's content intent and compares the moment's local
 * day with the day after the home's.
 */
package app.valrefen

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import app.host3.Host
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import time.TimeUtils
import yo.activity.Es3Gles
import yo.activity.MainScreenRun
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.activity.MainThreadGlSurface
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.options.GeneralOptions
import yo.notification.valrefen.CheckAlarmReceiver

/**
 * A tap on the temperature-leap warning, which tells of tomorrow, opens the main screen on
 * tomorrow at the leap's hour.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class LeapNotificationTapTest {
    /**
     * The rule supplies the location loads, the fixed home and the network brought up below.
     */
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun theTapOpensTomorrow() {
        // Posting a notification needs POST_NOTIFICATIONS on newer Android levels, so it is
        // granted before anything is posted.
        shadowOf(Host.context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        idleUntil { Host.isLoadFinished }
        // a home in the check's hours, 13 to 15 o'clock; the local server's warm and cold days
        // take turns, so tomorrow differs from today
        val ids = listOf(5856195, 2179537, 2147714, 1850147, 1609350, 1273294, 292223, 524901, 360630, 2988507, 2643743, 3372783, 3435910, 5128581, 3530597, 5368361)
        val home = ids.map { id ->
            local.run(LocationInfoLoadTask(LocationInfoRequest("gn:$id").also { it.clientItem = "test" }))
            LocationInfoCache.get("gn:$id")!!
        }.filter { TimeUtils.getHours(it.time) in 13..14 }.minBy { it.time % 86_400_000L }
        // A last check one day back makes today's check due rather than declined as done.
        GeneralOptions.lastValreFenCheckGmt = System.currentTimeMillis() - 86_400_000L
        local.fixHome(home.id)
        shadowOf(Looper.getMainLooper()).idle()
        // first throws if fixing the home scheduled no check alarm, so a missing alarm fails here
        // rather than later.
        val alarm = shadowOf(Host.context.getSystemService(AlarmManager::class.java)).scheduledAlarms.first {
            shadowOf(it.operation).savedIntent.component?.className == CheckAlarmReceiver::class.java.name
        }
        CheckAlarmReceiver().onReceive(Host.context, shadowOf(alarm.operation).savedIntent)
        local.networkUp()
        val notifications = shadowOf(Host.context.getSystemService(NotificationManager::class.java))
        idleUntil { notifications.getNotification(33) != null }

        val main = MainScreenRun(shadowOf(notifications.getNotification(33).contentIntent).savedIntent)
        try {
            val moment = main.fragment.hostController.sceneModel.momentModel.moment
            // The moment stays live until the tap's day and hour are applied to it.
            idleUntil { !moment.isLive() }
            // For a home at 13:05 on some day, the expected local day is that day's start plus
            // 86_400_000 ms, the next local day.
            assertEquals(TimeUtils.getDayStart(home.time) + 86_400_000L, moment.localDay)
        } finally {
            main.finish()
        }
    }
}
