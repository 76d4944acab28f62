package appupdate

import android.app.Activity

/**
 * The store's in-app update flow: checks for an update, starts the download and installs it,
 * reporting install states to the state callback.
 */
abstract class AppUpdate {
    fun interface StateCallback {
        fun onStateChanged(status: Int)
    }

    private var stateCallback: StateCallback? = null

    fun setStateCallback(callback: StateCallback?) {
        stateCallback = callback
    }

    fun stateCallback(): StateCallback = checkNotNull(stateCallback)

    abstract fun startUpdateFlow(appUpdateInfo: AppUpdateInfo, updateType: Int, activity: Activity, requestId: Int)

    abstract fun createTask(): AppUpdateTask

    abstract fun install()

    abstract fun abort()

    abstract fun stopListening()
}
