/*
 * Asks for the notification permission: a native dialog explains the need, and confirming it
 * starts the runtime POST_NOTIFICATIONS request. The result callback records that the request was
 * made, tells the ongoing notification service on grant, shows a settings dialog on denial and
 * finishes. shouldShowPermissionGuide decides whether to offer the guide at all, using a stored
 * remind counter.
 */
package app.guide

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.text.SpannableStringBuilder
import app.guide2.TimedGuide
import app.host3.Host
import core.AppHolder
import landscape.storage.PermissionCallback
import i18n.Localizer
import math.MathUtils2
import build.BuildFlags
import settings.NotificationSettingsDialog
import ui.NativeDialog
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

/**
 * Guide which is responsible for displaying status notification permissions from API 33.
 */
class NotificationPermissionGuide(controller: MainPromoController) : TimedGuide(controller) {

    /**
     * Kept so doDispose can dismiss the explanation dialog.
     */
    private var notificationDialog: NativeDialog? = null

    init {
        launchRequested = true
    }

    private val permissionCallback = object : PermissionCallback {
        override fun onPermissionResult(grantResults: IntArray) {
            // Android delivers empty result arrays when the request is interrupted. The guide then
            // finishes without marking the permission as requested, so shouldShowPermissionGuide
            // can offer it again.
            if (grantResults.size == 0) {
                finish()
                return
            }
            val result = grantResults[0]
            // Stored and applied before the result is examined, so once any answer arrives
            // shouldShowPermissionGuide returns false from then on.
            GeneralOptions.isNotificationPermissionRequested = true
            YoModel.options.apply()
            val ongoingNotificationService = Host.shared.ongoingNotificationService
            // Only a grant or a denial triggers a follow-up; in both cases, and for any other
            // value, the guide finishes afterwards.
            if (result == PackageManager.PERMISSION_GRANTED) {
                ongoingNotificationService?.onPermissionGranted()
            }
            if (result == PackageManager.PERMISSION_DENIED) {
                showSettingsPrompt()
            }
            finish()
        }
    }

    override fun doLaunch() {
        val hostController = host.getWindow()
        val dialog = hostController.nativeUi.createDialog()
        dialog.setTitle(Localizer.translate("Temperature in Status Bar"))
        val spannableBuilder = SpannableStringBuilder()
        spannableBuilder.append(Localizer.translate("Allow YoWindow to show notifications"))
        dialog.setMessage(spannableBuilder)

        dialog.setDescription(Localizer.translate("Required to display the current temperature in the Status Bar"))

        dialog.setButtonText(Localizer.translate("Next"))
        dialog.setTag("temperature_status")

        // Postponing bumps the remind counter; only a confirmation leads to the system request,
        // and every other outcome finishes the guide at once.
        dialog.setOnFinishCallback {
            if (dialog.isPostponed()) {
                GeneralOptions.notificationPermissionGuideRemindCounter += 1
            }
            if (dialog.isConfirmed()) {
                requestPermission()
            } else {
                finish()
            }
        }
        dialog.show()
        notificationDialog = dialog
    }

    fun requestPermission() {
        val mainController = (host as MainPromoController).mainFragment
        // Requests only POST_NOTIFICATIONS with request code 1, and the result comes back through
        // permissionCallback.
        mainController.getPermissionController().requestPermissions(1, arrayOf(Manifest.permission.POST_NOTIFICATIONS), permissionCallback)
    }

    private fun showSettingsPrompt() {
        val activity = (host as MainPromoController).mainFragment.requireActivity()
        NotificationSettingsDialog(activity).show()
    }

    override fun doDispose() {
        notificationDialog?.dismiss()
    }

    companion object {
        /**
         * The guide is shown if all conditions are met:
         * - Running at least on Android 13
         * - App supports notifications
         * - Notifications are not enabled yet and the permission was not requested by us
         * - The remind counter allows it; otherwise the counter is increased
         */
        fun shouldShowPermissionGuide(): Boolean {
            if (Build.VERSION.SDK_INT >= 33) {
                if (YoModel.areNotificationsAvailable && !BuildFlags.areNotificationsEnabled(AppHolder.getContext())) {
                    if (!GeneralOptions.isNotificationPermissionRequested) {
                        // When a reminder is not due, the counter is increased here. Each such
                        // check therefore advances the counter, as postponing in the dialog does.
                        if (MathUtils2.isReminderDue(GeneralOptions.notificationPermissionGuideRemindCounter)) {
                            return true
                        } else {
                            GeneralOptions.notificationPermissionGuideRemindCounter += 1
                        }
                    }
                }
            }
            return false
        }
    }

}
