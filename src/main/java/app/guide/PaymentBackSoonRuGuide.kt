/*
 * Reminds users who hold a temporary free unlock, once per day, that payment is possible again,
 * and counts down their remaining days. isBackSoonRuNeeded gates the reminder on the free model,
 * the last-shown timestamp, the billing state and two remote config flags. doLaunch updates the
 * persisted countdown and timestamp, then showBackSoonDialog builds an alert whose title, message
 * and button text depend on isCountdownExpired. Dismissing the dialog finishes the guide.
 */
package app.guide

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import androidx.appcompat.app.AlertDialog
import app.activity.ActivityUtils
import core.DebugFlags
import core.Platform
import app.guide2.TimedGuide
import i18n.Localizer
import app.services.CrashlyticsFacade
import time.TimeUtils
import yo.lib.mp.model.YoModel
import yo.app.R
import yo.lib.mp.model.options.GeneralOptions

/**
 * Reminds RU users that payment in Google Play is possible again and counts down the remaining free days.
 */
class PaymentBackSoonRuGuide(host: MainPromoController): TimedGuide(host) {
    companion object {
        /**
         * Ten seconds in debug mode; otherwise one day, which is 24 * 3600 * 1000 = 86,400,000 ms.
         */
        private val reminderPeriod = if (DebugFlags.debugMode) 10000L else 24 * 3600 * 1000L
        fun isBackSoonRuNeeded(): Boolean {
            if (!YoModel.isFree) return false
            val now = TimeUtils.now()
            val timestamp = GeneralOptions.paymentIsBackSoonRuGuide.timestamp
            // Suppressed only when the stored timestamp is not from today and less than
            // reminderPeriod has passed. For example, shown yesterday at 23:00 and checked today
            // at 10:00 gives 11 hours, which is under 24, so false. A timestamp from today passes
            // this check.
            if ((!TimeUtils.isToday(timestamp)) && now - timestamp < reminderPeriod) return false
            val billingController = YoModel.requireBillingController()
            val billingModel = billingController.getModel()
            // Requires the temporary unlock to be active and no unlimited subscription to exist.
            if (!billingModel.isUnlockedForPeople || billingModel.isUnlimitedSubscribed) return false
            // Proceeds only when payment_is_back_ru is on and can_unlock_for_ru is off.
            if (!YoModel.remoteConfig.getBoolean("payment_is_back_ru")) return false
            if (YoModel.remoteConfig.getBoolean("can_unlock_for_ru")) return false
            return true
        }
    }

    private var shownAt = 0L

    /**
     * Expired needs both conditions: the countdown is at zero or below, and the stored timestamp
     * is not from today.
     */
    private fun isCountdownExpired(): Boolean {
        val gOptions = GeneralOptions
        return gOptions.paymentIsBackSoonRuGuide.countdown <= 0 && !TimeUtils.isToday(gOptions.paymentIsBackSoonRuGuide.timestamp)
    }

    @Suppress("HardCodedStringLiteral")
    private fun showBackSoonDialog() {
        val host = host as MainPromoController
        val title =
            if (isCountdownExpired()) "ВРЕМЕННЫЙ доступ ко всем функциям завершен"
            else  "Бесплатный период заканчивается"
        val builder = AlertDialog.Builder(host.mainFragment.requireContext())
        val remainingDays = GeneralOptions.paymentIsBackSoonRuGuide.countdown
        val message: CharSequence =
            if (isCountdownExpired()) {
                "\nВозможность оплаты в Google Play вернулась. \nПожалуйста, поддержите проект и оплатите подписку.\n"
            } else {
                // Bolds only the remaining-days line by spanning from its start offset to the
                // builder's end; a countdown of 5 bolds the line ending in 5.
                val b = SpannableStringBuilder()
                b.append("\nРанее мы временно разрешили пользоваться YoWindow бесплатно. Тогда оплата в Google Play была невозможна. Теперь подписку можно оформить. ВРЕМЕННЫЙ бесплатный период заканчивается. Пожалуйста, поддержите проект.\n\n")
                val start = b.length
                b.append("Осталось дней: $remainingDays")
                b.setSpan(StyleSpan(Typeface.BOLD), start, b.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                b
            }
        builder.setMessage(message)
        builder.setTitle(title)
        builder.setIcon(R.drawable.ic_yowindow_circle_icon)
        builder.setCancelable(true)
        builder.setNegativeButton(Localizer.localize("Снимите ограничения")) { _, _ ->
            openSubscriptionPage(host)
        }
        builder.setPositiveButton(
            if (isCountdownExpired()) "Продолжить"
            else "OK"
        ) { _, _ ->
            onContinueClick()
        }
        // An AlertDialog button click also dismisses the dialog, so each way out, buttons or
        // cancel, reaches finish through this listener.
        builder.setOnDismissListener {
            onDialogDismissed()
        }
        val dialog = builder.create()
        shownAt = Platform.currentTimeMillis()
        dialog.show()
    }

    private fun openSubscriptionPage(host: MainPromoController) {
        ActivityUtils.startForResult(host.mainFragment.requireActivity(), 0, 23)
    }

    private fun onContinueClick() {
    }

    private fun onDialogDismissed() {
        finish()
    }

    /**
     * A launch on the same day as the stored timestamp resets the countdown to 7. Otherwise the
     * countdown decrements, reaching zero or below clears the billing model's unlock flag, and a
     * negative value is reported to the crash reporter. For example, countdown 1 on a new day
     * becomes 0 and removes the unlock.
     */
    override fun doLaunch() {
        val now = TimeUtils.now()
        val gOptions = GeneralOptions
        val wasShownToday = TimeUtils.isToday(gOptions.paymentIsBackSoonRuGuide.timestamp)
        if (wasShownToday) {
            gOptions.paymentIsBackSoonRuGuide.countdown = 7
        } else {
            gOptions.paymentIsBackSoonRuGuide.countdown--
            if (gOptions.paymentIsBackSoonRuGuide.countdown <= 0) {
                val billingController = YoModel.requireBillingController()
                val billingModel = billingController.getModel()
                billingModel.isUnlockedForPeople = false
            }
            if (gOptions.paymentIsBackSoonRuGuide.countdown < 0) {
                CrashlyticsFacade.recordException(IllegalStateException("paymentIsBackSoonRuGuide.countdown < 0"))
            }
        }
        // Written after either branch, so the next check measures from this launch.
        gOptions.paymentIsBackSoonRuGuide.timestamp = now
        showBackSoonDialog()
    }

}
