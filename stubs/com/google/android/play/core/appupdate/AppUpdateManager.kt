// Stand-in for Play Core's in-app update manager: the store is not reachable, so no update is ever available.
package com.google.android.play.core.appupdate

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.play.core.install.InstallStateUpdatedListener

class AppUpdateManager {
    val appUpdateInfo: Task<AppUpdateInfo> get() = Task.forResult(AppUpdateInfo())

    fun registerListener(listener: InstallStateUpdatedListener) {
    }

    fun unregisterListener(listener: InstallStateUpdatedListener) {
    }

    /**
     * Starts no flow, as there is no update; returns false like Play Core does then.
     */
    fun startUpdateFlowForResult(appUpdateInfo: AppUpdateInfo, updateType: Int, activity: Activity, requestCode: Int): Boolean = false

    fun completeUpdate(): Task<Void> = Task.forResult(null)
}
