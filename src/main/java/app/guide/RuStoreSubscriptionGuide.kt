/*
 * Shows a one-time promo dialog for a store subscription. The guide requests its own launch when
 * constructed, and doLaunch builds and shows the dialog. Closing the dialog records the offer as
 * seen and finishes the guide while it is active; doDispose dismisses a dialog that is still open.
 */
package app.guide

import android.text.SpannableStringBuilder
import app.activity.ActivityUtils
import app.dialogs.PromoDialog
import app.guide2.TimedGuide
import app.main.MainFragment
import app.services.AnalyticsFacade
import yo.lib.mp.model.options.GeneralOptions

class RuStoreSubscriptionGuide(controller: MainPromoController): TimedGuide(controller) {
    init {
        launchRequested = true
    }

    private var offerPage: PromoDialog? = null

    private fun startRuStoreActivity(mainFragment: MainFragment) {
        val context = mainFragment.requireContext()
        val intent = ActivityUtils.createIntent(context, 0)
        mainFragment.startActivity(intent)
    }

    /**
     * Only a dialog that was actually shown logs the seen event and sets ruSubscriptionOffered.
     */
    private fun markOfferSeen(offer: PromoDialog) {
        if (!offer.wasShown()) return
        AnalyticsFacade.logEvent("ru_subscription_offer_seen", null)
        GeneralOptions.ruSubscriptionOffered = true
    }

    override fun doLaunch() {
        val mainFragment = (this.host as MainPromoController).mainFragment
        val offer = host.getWindow().nativeUi.createPromoDialog()
        offer.setTitle("Подписка на YoWindow в RuStore заработала")
        val text = SpannableStringBuilder()
        text.append("Без рекламы. Без ограничений.")
        offer.setMessage(text)
        offer.setButtonText("Подписаться")
        offer.setImageName("all_landscapes_available")
        offer.setOnButtonClick { startRuStoreActivity(mainFragment) }
        // The dialog closes on its button too, so the guide ends here either way.
        offer.setOnClose { markOfferSeen(offer); if (active) finish() }
        offer.show()
        // Kept so that doDispose can dismiss the dialog if the guide is disposed before the dialog
        // closes.
        offerPage = offer
    }

    override fun doDispose() {
        offerPage?.dismiss()
    }
}
