package yo.notification.rain

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import app.host3.Host
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import time.TimeUtils
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest

/**
 * The morning rain check's alarm, fired at home in the morning, queues the check of the day and
 * sets the next alarm for the next morning, not again seconds later while the check waits.
 */
@RunWith(RobolectricTestRunner::class)
class RainCheckAlarmTest {
    @get:Rule
    val local = LocalServerRule()

    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun checkAlarm() = shadowOf(Host.context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        .scheduledAlarms.find { shadowOf(it.operation).savedIntent.component?.className == CheckAlarmReceiver::class.java.name }

    @Test
    fun alarmInTheMorningSetsTheNextForTomorrow() {
        idleUntil { Host.isLoadFinished }
        // a home where it is 7 to 10 in the morning now
        val places = listOf("gn:2179537", "gn:2147714", "gn:1850147", "gn:1609350", "gn:1273294", "gn:292223", "gn:524901", "gn:2988507",
            "gn:2643743", "gn:3372783", "gn:3435910", "gn:5128581", "gn:3530597", "gn:5368361", "gn:5856195")
        val morning = places.first {
            local.run(LocationInfoLoadTask(LocationInfoRequest(it).also { r -> r.clientItem = "test" }))
            TimeUtils.getHours(LocationInfoCache.get(it)!!.time) in 7..10
        }
        local.fixHome(morning)
        shadowOf(Looper.getMainLooper()).idle()

        CheckAlarmReceiver().onReceive(Host.context, Intent(Host.context, CheckAlarmReceiver::class.java))
        shadowOf(Looper.getMainLooper()).idle()

        val inMs = checkAlarm()!!.triggerAtTime - System.currentTimeMillis()
        assertTrue("next check in $inMs ms", inMs > 12 * 3_600_000L)
    }
}
