package appupdate

import rs.lib.mp.task.Task2

/**
 * Asks the store about an update; the answer is in [getUpdateInfo] once the task is done.
 */
abstract class AppUpdateTask : Task2() {
    private var updateInfo: AppUpdateInfo? = null

    fun getUpdateInfo(): AppUpdateInfo? = updateInfo

    fun setUpdateInfo(info: AppUpdateInfo) {
        updateInfo = info
    }
}
