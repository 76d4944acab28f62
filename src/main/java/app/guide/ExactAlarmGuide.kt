/*
 * Runs a timed guide that checks whether the app may schedule exact alarms and, if it may not,
 * shows a dialog whose action opens the system screen for granting that right to this package.
 * doLaunch ends the guide at once when the right is already held. Otherwise closing the dialog
 * ends it. doDispose dismisses any dialog still held in alarmDialog.
 */
package app.guide

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.appcompat.app.AlertDialog
import app.guide2.TimedGuide
import app.host2.AndroidHostController
import dialogs.ExactAlarmDialog
import platform.AlarmScheduler

/**
 * Checks if app can schedule exact alarm.
 * Shows exact alarm dialog if needed.
 */
class ExactAlarmGuide(controller: MainPromoController) : TimedGuide(controller) {
    private var alarmDialog: AlertDialog? = null
    init {
        // Set at construction, so each instance is marked for launch without the caller asking.
        launchRequested = true
    }

    private fun showExactAlarmDialog() {
        val hostController = host.getWindow() as AndroidHostController
        val mainFragment = hostController.fragment
        val activity = mainFragment.requireActivity()

        val dialog = ExactAlarmDialog.create(activity) {
            // The settings action used below exists only from API 31; on older systems this check
            // throws IllegalStateException instead of starting an unknown activity.
            check(Build.VERSION.SDK_INT >= 31)
            activity.startActivity(
                Intent(
                    "android.settings.REQUEST_SCHEDULE_EXACT_ALARM",
                    Uri.parse("package:" + activity.packageName)
                )
            )
        }
        // Any dismissal, whether from the action, back or doDispose, ends the guide through this
        // listener.
        dialog.setOnDismissListener {
            finish()
        }
        alarmDialog = dialog
        dialog.show()
    }

    override fun doLaunch() {
        val hostController = host.getWindow() as AndroidHostController
        val exactAlarmAllowed = AlarmScheduler.canScheduleExactAlarms(hostController.context)
        // When exact alarms are already allowed no dialog is shown and the guide ends at once.
        if (exactAlarmAllowed) {
            finish()
            return
        }
        showExactAlarmDialog()
    }

    override fun doDispose() {
        // Clearing the field after dismissing keeps a second dispose from dismissing the same
        // dialog again.
        alarmDialog?.let {
            it.dismiss()
            alarmDialog = null
        }
    }
}
