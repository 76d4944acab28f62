/*
 * Asks the user to turn notifications back on when the status bar temperature notification is
 * enabled but blocked. onStart builds the dialog with createTemperatureDialog and shows it.
 * Dismissing the dialog, by any means, saves the Remind Me Later choice as the next offer launch
 * count and then finishes the promo through the dismissed callback. The positive button opens
 * whichever system notification or channel settings are switched off.
 */
package app.guide

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import app.host2.AndroidHostController
import i18n.Localizer
import notification.NotificationStatus
import promo.HostedPromo
import res.Layouts
import build.BuildFlags
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

/**
 * Temperature notification missing.
 * Asks the user to enable notifications so that the temperature is shown in the status bar again.
 */
class TemperatureNotificationPromo(host: MainPromoController) : HostedPromo(host) {

    override fun onStart() {
        showTemperatureNotificationDialog()
    }

    private fun showTemperatureNotificationDialog() {
        // Needs the host window to be an AndroidHostController, whose context becomes the dialog
        // context.
        val hostController = host.getWindow() as AndroidHostController
        val activity = hostController.context

        val builder: AlertDialog.Builder =
            createTemperatureDialog(
                activity,
                dismissed = { finishPromo(this) }
            )
        val dialog: Dialog = builder.create()
        dialog.show()
    }

    private fun finishPromo(promo: TemperatureNotificationPromo) {
        promo.finish()
    }

    companion object {

        private fun openNotificationSettings(
            context: Context,
            di: DialogInterface?,
            i: Int
        ) {
            val enabled = BuildFlags.areNotificationsEnabled(context)
            val primaUsed = BuildFlags.isChannelEnabled(context, "prima")
            // With app notifications off it opens the app's notification settings. With them on
            // but the prima channel off it opens that channel, and with both on it opens the app
            // notification settings.
            if (!enabled) {
                BuildFlags.openNotificationSettings(context)
            } else if (!primaUsed) {
                BuildFlags.openChannelSettings(context, "prima")
            } else {
                BuildFlags.openNotificationSettings(context)
            }
        }

        private fun onNotificationDialogDismissed(
            checkBox: CheckBox,
            dismissed: () -> Unit,
            di: DialogInterface?
        ) {
            // Checked reschedules the offer with a delay of 2 launches. Unchecked stores -1, which
            // makes MainPromoController skip the offer.
            if (checkBox.isChecked) {
                val launchCountDelay = 2
                GeneralOptions.scheduleNextLaunchOffer(
                    "temperatureNotificationMissing",
                    launchCountDelay
                )
            } else {
                GeneralOptions.setNextOfferLaunchCount("temperatureNotificationMissing", -1L)
            }
            YoModel.options.apply()
            dismissed()
        }

        fun isTemperatureNotificationSupported(): Boolean {
            // True only when the temperature notification is enabled, it is blocked, and
            // notifications are available at all.
            return NotificationStatus.isTemperatureNotificationEnabled() &&
                    NotificationStatus.isTemperatureNotificationBlocked() &&
                    YoModel.areNotificationsAvailable
        }

        fun createTemperatureDialog(
            context: Context,
            dismissed: () -> Unit
        ): AlertDialog.Builder {
            val inflater = View.inflate(context, Layouts.alertCheckbox, null)
            val checkBox = inflater.findViewById<View>(R.id.alert_checkbox) as CheckBox
            // Pre-checked, so dismissing the dialog without touching the box keeps the reminder
            // scheduled.
            checkBox.setChecked(true)
            checkBox.setText(Localizer.get("Remind Me Later"))

            val title = Localizer.get("Temperature is gone from the status bar.")
            val builder = AlertDialog.Builder(context)
            builder.setMessage(
                Localizer.get("Cause: notifications were disabled for YoWindow.") + "\n                    \n" +
                        Localizer.get("Enable notifications to display the temperature.")
            )
            builder.setTitle(title)
            builder.setIcon(R.drawable.ic_yowindow_circle_icon)
            builder.setCancelable(true)
            builder.setView(inflater)
            builder.setPositiveButton(
                Localizer.format("Open {0}", Localizer.get("Notification Settings"))
            ) { dialog, which -> openNotificationSettings(context, dialog, which) }
            // An AlertDialog also dismisses itself after a button click, so the choice is saved
            // and the promo finished both after opening settings and after cancelling.
            builder.setOnDismissListener { di ->
                onNotificationDialogDismissed(
                    checkBox,
                    dismissed,
                    di
                )
            }
            return builder
        }
    }
}
