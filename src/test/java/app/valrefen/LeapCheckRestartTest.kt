package app.valrefen

import android.app.AlarmManager
import android.os.Looper
import app.host3.Host
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import time.TimeUtils
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.options.GeneralOptions
import yo.notification.valrefen.CheckAlarmReceiver

/**
 * The day's temperature-leap check, once run, is still run after a restart of the app, so the
 * restarted app does not check (and warn) again that day.
 */
@RunWith(RobolectricTestRunner::class)
class LeapCheckRestartTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun theDaysCheckIsKeptOverARestart() {
        idleUntil { Host.isLoadFinished }
        // A home in the hours of the check, last checked yesterday.
        val home = listOf(5856195, 2179537, 2147714, 1850147, 1609350, 1273294, 292223, 524901, 360630, 2988507, 2643743, 3372783, 3435910, 5128581, 3530597, 5368361)
            .map { local.run(LocationInfoLoadTask(LocationInfoRequest("gn:$it").also { r -> r.clientItem = "test" })); LocationInfoCache.get("gn:$it")!! }
            .first { TimeUtils.getHours(it.time) in 13..14 }
        GeneralOptions.lastValreFenCheckGmt = System.currentTimeMillis() - 86_400_000L
        YoModel.options.apply()
        local.fixHome(home.id)
        shadowOf(Looper.getMainLooper()).idle()

        val alarm = shadowOf(Host.context.getSystemService(AlarmManager::class.java)).scheduledAlarms.first {
            shadowOf(it.operation).savedIntent.component?.className == CheckAlarmReceiver::class.java.name
        }
        CheckAlarmReceiver().onReceive(Host.context, shadowOf(alarm.operation).savedIntent)
        local.networkUp()
        val today = TimeUtils.getDay(System.currentTimeMillis())
        idleUntil { TimeUtils.getDay(GeneralOptions.lastValreFenCheckGmt) == today }

        // The restarted app reads the stored options.
        YoModel.options.readRootJson(YoModel.options.readStoredJson())
        assertEquals(today, TimeUtils.getDay(GeneralOptions.lastValreFenCheckGmt))
    }
}
