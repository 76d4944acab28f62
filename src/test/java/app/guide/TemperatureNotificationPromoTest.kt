package app.guide

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import notifications.NotificationOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The ongoing notification blocked in the system's settings (its channel off) brings the
 * "Temperature is gone from the status bar" promo, whose button opens that channel's settings.
 */
@RunWith(RobolectricTestRunner::class)
class TemperatureNotificationPromoTest {
    @Test
    fun aBlockedOngoingChannelBringsThePromoToItsSettings() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        NotificationOptions.setOngoingEnabled(true)
        activity.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel("prima", "Current weather", NotificationManager.IMPORTANCE_NONE))

        assertTrue(TemperatureNotificationPromo.isTemperatureNotificationSupported())
        val dialog = TemperatureNotificationPromo.createTemperatureDialog(activity) {}.show()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, started.action)
        assertEquals("prima", started.getStringExtra(Settings.EXTRA_CHANNEL_ID))
        NotificationOptions.setOngoingEnabled(false)
    }
}
