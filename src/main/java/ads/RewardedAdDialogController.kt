/*
 * Shows a countdown dialog while the view model waits for an ad to load, and hands the model's
 * show requests to the interstitial or rewarded-video owner. Construction subscribes to the
 * load-wait events. start() subscribes to the show and finish events and then asks the model to
 * show. finish() drops the show and finish subscriptions, and dispose() drops the load-wait ones
 * and disposes the model. Cancelling the dialog finishes the model with a result and then cancels
 * it.
 */
package ads

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import yo.app.R
import app.image.Check
import i18n.Localizer
import java.util.concurrent.TimeUnit
import yo.lib.mp.model.ad.RewardedVideoResult
import yo.lib.mp.model.ad.RewardedVideoWithFallbackViewModel

class RewardedAdDialogController(private val activity: Activity) {
    private var dialog: AlertDialog? = null
    /**
     * Set only in onAdLoadStarted, so a tick arriving before a wait has started would throw on
     * access.
     */
    private lateinit var progressText: TextView
    val viewModel: RewardedVideoWithFallbackViewModel = RewardedVideoWithFallbackViewModel()

    init {
        viewModel.onAdLoadWaitStarted.add(::onAdLoadStarted)
        viewModel.onAdLoadWaitTick.add(::onAdLoadWaitTick)
        viewModel.onAdLoadWaitFinished.add(::onAdLoadWaitFinish)
    }

    fun dispose() {
        viewModel.onAdLoadWaitStarted.remove(::onAdLoadStarted)
        viewModel.onAdLoadWaitTick.remove(::onAdLoadWaitTick)
        viewModel.onAdLoadWaitFinished.remove(::onAdLoadWaitFinish)
        viewModel.dispose()
    }

    fun start() {
        viewModel.onShowRewardedVideo.add(::showRewardedVideo)
        viewModel.onShowInterstitial.add(::showInterstitial)
        viewModel.onFinish.add(::finish)
        viewModel.show()
    }

    private fun finish(value: Any?) {
        viewModel.onShowRewardedVideo.remove(::showRewardedVideo)
        viewModel.onShowInterstitial.remove(::showInterstitial)
        viewModel.onFinish.remove(::finish)
    }

    private fun onAdLoadStarted(value: Any?) {
        val dialogBuilder = AlertDialog.Builder(activity)
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.ad_load_progress_dialog, null, false)
        progressText = view.findViewById(R.id.progress_text)

        // 10000 ms converts to 10 s, so the countdown starts by showing the translated "10".
        progressText.text = Localizer.translate(TimeUnit.MILLISECONDS.toSeconds(10000L).toString())
        dialogBuilder.setView(view)
        // Cancelling with back or an outside tap ends the whole ad flow, not just the dialog.
        dialogBuilder.setOnCancelListener { onProgressCancelled(it) }
        dialog = dialogBuilder.create().apply {
            // Transparent window background
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) ?: throw IllegalStateException("Required value was null.")
            show()
        }
    }

    private fun onProgressCancelled(dialog: DialogInterface) {
        // The result is passed to the model before cancel() is called.
        viewModel.finish(RewardedVideoResult(6))
        viewModel.cancel()
    }

    private fun onAdLoadWaitFinish(value: Any?) {
        // Reports a finish with no open dialog; the dismiss below is null-safe, so it still goes
        // on.
        Check.assertTrue(dialog != null, "Dialog null")
        dialog?.dismiss()
        // Cleared so the next wait builds a fresh dialog.
        dialog = null
    }

    private fun onAdLoadWaitTick(value: Any?) {
        // Remaining seconds are 10 minus waitedSeconds; for example, after 3 s the text shows "7".
        progressText.text = (TimeUnit.MILLISECONDS.toSeconds(10000L) - viewModel.waitedSeconds).toString()
    }

    /**
     * The owner must be an InterstitialAdOwner, or the cast throws.
     */
    private fun showInterstitial(value: Any?) {
        (viewModel.interstitialOwner as InterstitialAdOwner).showInterstitial(activity)
    }

    /**
     * The owner must be a RewardedVideoAdOwner, or the cast throws.
     */
    private fun showRewardedVideo(value: Any?) {
        (viewModel.rewardedVideoOwner as RewardedVideoAdOwner).showRewardedVideo(activity)
    }
}
