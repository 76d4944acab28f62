package app.main

import app.update.google.GoogleAppUpdate
import appupdate.AppUpdate
import rs.lib.mp.RsError

/**
 * Runs one in-app update session of the store's update service for the main screen.
 */
class AppUpdateController(private val fragment: MainFragment) {
    private val appUpdate: AppUpdate = GoogleAppUpdate()

    /**
     * Asks the store for an update and, when one of [updateType] is available, starts its flow.
     * [callback] gets the error, null when the session ended without one.
     */
    fun startUpdateSession(updateType: Int, callback: (RsError?) -> Unit) {
        val task = appUpdate.createTask()
        task.onFinishSignal.add {
            val info = task.getUpdateInfo()
            if (task.error != null || info == null || info.updateAvailability() != UPDATE_AVAILABLE || !info.isUpdateTypeAllowed(updateType)) {
                callback(task.error)
                return@add
            }
            appUpdate.setStateCallback { status ->
                when (status) {
                    DOWNLOADED -> appUpdate.install()
                    INSTALLED, FAILED, CANCELED, ABORTED -> {
                        appUpdate.stopListening()
                        callback(if (status == FAILED) RsError("error", "Update failed") else null)
                    }
                }
            }
            appUpdate.startUpdateFlow(info, updateType, fragment.requireActivity(), REQUEST_CODE)
        }
        task.start()
    }

    companion object {
        private const val REQUEST_CODE = 17
        private const val UPDATE_AVAILABLE = 2
        private const val INSTALLED = 4
        private const val FAILED = 5
        private const val CANCELED = 6
        private const val DOWNLOADED = 11
        private const val ABORTED = 20
    }
}
