/*
 * Builds and shows the temperature-notification promo dialog directly over a bare
 * AppCompatActivity, without the main screen. One test turns the notification channel off and
 * follows the dialog's positive button to the intent it starts. The other unticks the dialog's
 * checkbox, dismisses the dialog and rereads the stored options as a restarted app would.
 */
package app.guide

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import android.widget.CheckBox
import androidx.appcompat.app.AppCompatActivity
import notifications.NotificationOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

/**
 * The ongoing notification blocked in the system's settings (its channel off) brings the
 * "Temperature is gone from the status bar" promo, whose button opens that channel's settings;
 * its "Remind Me Later" unticked turns the promo off for good.
 */
@RunWith(RobolectricTestRunner::class)
class TemperatureNotificationPromoTest {
    @Test
    fun aBlockedOngoingChannelBringsThePromoToItsSettings() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        NotificationOptions.setOngoingEnabled(true)
        // Importance none is how Android marks a channel the user has turned off; "prima" is the
        // id the settings intent is then expected to carry.
        activity.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel("prima", "Current weather", NotificationManager.IMPORTANCE_NONE))

        assertTrue(TemperatureNotificationPromo.isTemperatureNotificationSupported())
        // The dialog is shown before its button and checkbox are looked up, because they are read
        // from the shown window.
        val dialog = TemperatureNotificationPromo.createTemperatureDialog(activity) {}.show()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs any work the click posted to the main looper before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, started.action)
        assertEquals("prima", started.getStringExtra(Settings.EXTRA_CHANNEL_ID))
        // Turned back off because the option lives in the process's shared options, which the next
        // test also reads.
        NotificationOptions.setOngoingEnabled(false)
    }

    @Test
    fun remindMeLaterUntickedIsKeptOverARestart() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val dialog = TemperatureNotificationPromo.createTemperatureDialog(activity) {}.show()
        dialog.findViewById<CheckBox>(R.id.alert_checkbox)!!.isChecked = false
        dialog.dismiss()
        // Lets whatever the dismissal posted run, so the unticked box is stored before the options
        // are reread.
        shadowOf(Looper.getMainLooper()).idle()
        // The restarted app reads the stored options.
        YoModel.options.readRootJson(YoModel.options.readStoredJson())
        // A launch count of -1 is what this promo's "off for good" comes to.
        assertEquals(-1L, GeneralOptions.getNextOfferLaunchCount("temperatureNotificationMissing"))
    }
}
