/*
 * Requests the current update info from the shared GoogleAppUpdate manager as an asynchronous Play
 * task. On success it wraps the info and finishes; on failure it ends with a localized error.
 */
package app.update.google

import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateInfo
import i18n.Localizer
import rs.lib.mp.RsError

class GoogleAppUpdateTask(private val myAppUpdate: GoogleAppUpdate): appupdate.AppUpdateTask() {

    /**
     * Run the task.
     */
    override fun doStart() {
        val task: Task<AppUpdateInfo> = myAppUpdate.appUpdateManager.appUpdateInfo
        task.addOnSuccessListener { this.handleUpdateInfo(it) }
        task.addOnFailureListener { this.handleFailure(it) }
    }

    private fun handleFailure(exception: Exception) {
        // The exception itself is not forwarded, so every failure becomes the same "error"
        // RsError.
        this.errorFinish(RsError("error", Localizer.localize("Error")))
    }

    private fun handleUpdateInfo(it: AppUpdateInfo) {
        // The info is stored before done(), so it is already set when the task finishes.
        setUpdateInfo(GoogleAppUpdateInfo(it))
        done()
    }
}
