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
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.notification.rain.RainWarningCancelTest.Companion.postRainWarning

/**
 * The morning's rain check, once run, is still run after a restart of the app, so the restarted
 * app does not check (and warn) again that morning.
 */
@RunWith(RobolectricTestRunner::class)
class RainCheckRestartTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun theMorningsCheckIsKeptOverARestart() {
        postRainWarning(local)

        // The restarted app reads the stored options and starts its rain controller anew.
        YoModel.options.readRootJson(YoModel.options.readStoredJson())
        val restarted = RainNotificationController(Host.context)
        restarted.start()
        shadowOf(Looper.getMainLooper()).idle()

        val alarm = shadowOf(Host.context.getSystemService(AlarmManager::class.java)).scheduledAlarms.first {
            shadowOf(it.operation).savedIntent.component?.className == CheckAlarmReceiver::class.java.name
        }
        val inMs = alarm.triggerAtTime - System.currentTimeMillis()
        restarted.stop()
        assertTrue("next check in $inMs ms", inMs > 12 * 3_600_000L)
    }
}
