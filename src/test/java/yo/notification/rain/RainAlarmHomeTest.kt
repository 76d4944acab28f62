/*
 * Moves the home between places chosen by their current local hour and checks that the rain
 * check's alarm then falls within a minute. The test waits for the host to finish loading, loads
 * each listed place's info through the local server rule, and maps each place to its current hour.
 * It fixes the home first on a place where the hour is 12 to 22, then on one where it is 7 to 10,
 * idling the main looper after each move.
 */
package yo.notification.rain

import android.app.AlarmManager
import android.os.Looper
import app.host3.Host
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import time.TimeUtils
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest

/**
 * The rain check's alarm follows the home: a home moved to a place where it is morning now gets
 * its check of the day, not the old home's next morning.
 */
@RunWith(RobolectricTestRunner::class)
class RainAlarmHomeTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun aNewHomeInTheMorningIsCheckedNow() {
        idleUntil { Host.isLoadFinished }
        val hours = listOf("gn:2179537", "gn:2147714", "gn:1850147", "gn:1609350", "gn:1273294", "gn:292223", "gn:524901", "gn:2988507",
            "gn:2643743", "gn:3372783", "gn:3435910", "gn:5128581", "gn:3530597", "gn:5368361", "gn:5856195").associateWith {
            local.run(LocationInfoLoadTask(LocationInfoRequest(it).also { r -> r.clientItem = "test" }))
            TimeUtils.getHours(LocationInfoCache.get(it)!!.time)
        }
        // first throws if no listed place falls in the range at the moment the test runs.
        local.fixHome(hours.keys.first { hours[it]!! in 12..22 })
        shadowOf(Looper.getMainLooper()).idle()
        local.fixHome(hours.keys.first { hours[it]!! in 7..10 })
        shadowOf(Looper.getMainLooper()).idle()

        // The alarm is found by its pending intent's target class, CheckAlarmReceiver, among all
        // the alarms scheduled.
        val alarm = shadowOf(Host.context.getSystemService(AlarmManager::class.java)).scheduledAlarms.first {
            shadowOf(it.operation).savedIntent.component?.className == CheckAlarmReceiver::class.java.name
        }
        val inMs = alarm.triggerAtTime - System.currentTimeMillis()
        // The check must fall due in under 60,000 ms, a minute from now.
        assertTrue("check in $inMs ms", inMs < 60_000L)
    }
}
