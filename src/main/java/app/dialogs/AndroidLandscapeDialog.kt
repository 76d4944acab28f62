package app.dialogs

import ads.RewardedAdDialogController
import app.activity.ActivityUtils
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import core.Platform
import i18n.Localizer
import rs.lib.mp.event.createListener
import yo.lib.mp.model.ad.RewardedVideoResult

/**
 * [LandscapeDialog] as an alert dialog, shown once its creator has set it up. Its rewarded video
 * button asks the ad network for the video and hands on how that ended; its primary button opens
 * the purchase with the dialog's type as the source, as the card's unlock does; a dialog that Back
 * cancels stays open over the purchase until the user's choice closes it.
 */
class AndroidLandscapeDialog(private val context: Context, private val title: String, private val message: String?, private val type: Int) : LandscapeDialog() {
    private var dialog: AlertDialog? = null
    private var closed = false

    init {
        Platform.mainThread().postLater {
            if (!closed && dialog == null) setVisible(true)
        }
    }

    private fun create(): AlertDialog {
        val text = StringBuilder()
        for (part in listOfNotNull(message, description)) {
            if (text.isNotEmpty()) text.append("\n\n")
            text.append(part)
        }
        if (trialDaysVisible && trialDaysCounter > 0) {
            text.append("\n\n").append(Localizer.formatDaysLabel(trialDaysCounter))
        }
        val builder = AlertDialog.Builder(context).setTitle(title).setMessage(text).setCancelable(cancellable)
        builder.setPositiveButton(primaryButtonText ?: Localizer.translate("OK")) { _, _ -> onPrimaryClick() }
        if (secondaryButtonVisible) {
            builder.setNegativeButton(secondaryButtonText) { _, _ -> onSecondaryButtonClick?.run() }
        }
        if (rewardedVideoEnabled) {
            builder.setNeutralButton(rewardedVideoButtonText) { _, _ -> showRewardedVideo() }
        }
        builder.setOnCancelListener { onCancel?.run() }
        builder.setOnDismissListener {
            dialog = null
            closed = true
            onClose.dispatch(this)
        }
        val d = builder.create()
        if (cancellable) d.setOnShowListener { d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { onPrimaryClick() } }
        return d
    }

    private fun onPrimaryClick() {
        onPrimaryButtonClick?.run()
        ActivityUtils.startSubscriptionFlow(context as Activity, type, -1)
    }

    private fun showRewardedVideo() {
        val controller = RewardedAdDialogController(context as Activity)
        controller.viewModel.onFinish.addListener(createListener { result: RewardedVideoResult ->
            controller.dispose()
            onRewardedVideoActionCompleted?.invoke(result)
        })
        controller.start()
    }

    override fun setVisible(value: Boolean) {
        var d = dialog
        if (d == null) {
            d = create()
            dialog = d
        }
        if (value) d.show() else d.hide()
    }

    override fun close() {
        val d = dialog
        if (d != null) d.dismiss() else if (!closed) onClose.dispatch(this)
        closed = true
    }
}
