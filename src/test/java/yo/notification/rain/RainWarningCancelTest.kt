package yo.notification.rain

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import app.host3.Host
import org.junit.Assert.assertNotNull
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
 * The morning's "Rain today" warning is taken down when its day at home is over, at 01:00 of the
 * next day there, as the temperature-leap warning is.
 */
@RunWith(RobolectricTestRunner::class)
class RainWarningCancelTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun theRainWarningIsTakenDownAfterItsDay() {
        postRainWarning(local)

        val cancel = shadowOf(Host.context.getSystemService(AlarmManager::class.java)).scheduledAlarms.find {
            shadowOf(it.operation).savedIntent.component?.className == CancelNotificationReceiver::class.java.name
        }
        assertNotNull(cancel)
        // from 7:00 to 10:59 in the morning, 01:00 of the next day is 14 to 18 hours away
        val inHours = (cancel!!.triggerAtTime - System.currentTimeMillis()) / 3_600_000.0
        assertTrue("taken down in $inHours h", inHours > 14.0 && inHours <= 18.0)
    }

    companion object {
        /**
         * Fixes a home where it is 7 to 10 in the morning now, fires the rain check and waits for
         * its "Rain today" warning; answers the home's id.
         */
        fun postRainWarning(local: LocalServerRule): String {
            shadowOf(Host.context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            idleUntil { Host.isLoadFinished }
            // a home where it is 7 to 10 in the morning now; the local server's sky turns to rain
            // within any day's remaining hours
            val places = listOf("gn:2179537", "gn:2147714", "gn:1850147", "gn:1609350", "gn:1273294", "gn:292223", "gn:524901", "gn:2988507",
                "gn:2643743", "gn:3372783", "gn:3435910", "gn:5128581", "gn:3530597", "gn:5368361", "gn:5856195")
            val morning = places.first {
                local.run(LocationInfoLoadTask(LocationInfoRequest(it).also { r -> r.clientItem = "test" }))
                TimeUtils.getHours(LocationInfoCache.get(it)!!.time) in 7..10
            }
            local.fixHome(morning)
            shadowOf(Looper.getMainLooper()).idle()

            CheckAlarmReceiver().onReceive(Host.context, Intent(Host.context, CheckAlarmReceiver::class.java))
            local.networkUp()
            val notifications = shadowOf(Host.context.getSystemService(NotificationManager::class.java))
            idleUntil { notifications.getNotification(32) != null }
            assertNotNull(notifications.getNotification(32))
            return morning
        }
    }
}
