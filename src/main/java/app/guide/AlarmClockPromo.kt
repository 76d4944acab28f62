/*
 * Offers the alarm clock once, as a platform alert, to a user who has no alarms. isNeeded decides
 * whether to offer it, onStart shows the alert, and any close finishes the hosted promo.
 */
package app.guide

import alarm.Alarm
import android.app.AlertDialog
import android.content.Context
import i18n.Localizer
import promo.HostedPromo
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.model.options.GeneralOptions

/**
 * Offers the alarm clock once to a user who has no alarm yet.
 */
class AlarmClockPromo(host: MainPromoController) : HostedPromo(host) {
    override fun onStart() {
        // Marked seen before the alert shows, so the offer is not repeated even if the user never
        // answers it.
        GeneralOptions.markFeatureSeen(FEATURE_ID)
        // The host must be a MainPromoController whose main fragment is attached; the cast or
        // requireActivity throws otherwise.
        val activity = (host as MainPromoController).mainFragment.requireActivity()
        AlertDialog.Builder(activity)
            .setTitle(Localizer.get("Alarm Clock"))
            .setMessage(Localizer.get("Wake up with YoWindow"))
            .setPositiveButton(Localizer.get("Open")) { _, _ -> AlarmListActivity.open(activity) }
            .setNegativeButton(Localizer.get("Later"), null)
            .setOnDismissListener { finish() }
            .show()
    }

    companion object {
        private const val FEATURE_ID = "alarmClock"

        fun isNeeded(context: Context): Boolean {
            if (GeneralOptions.wasFeatureSeen(FEATURE_ID)) return false
            // Any stored alarm makes the offer unneeded.
            return Alarm.getAlarms(context.contentResolver, null, arrayOf<String?>(null)).isEmpty()
        }
    }
}
