/*
 * Connects the Play Core in-app update manager to the app's appupdate.AppUpdate contract.
 * startUpdateFlow registers an install-state listener, and that listener forwards every install
 * status to stateCallback(). The listener is removed again when the launch fails, on abort, and on
 * stopListening. createTask returns a task that reads update info through the same
 * appUpdateManager.
 */
package app.update.google

import android.app.Activity
import android.content.IntentSender
import app.services.CrashlyticsFacade
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import core.AppContext
import core.Log

class GoogleAppUpdate: appupdate.AppUpdate() {
    val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(AppContext.getInstance().context)

    override fun startUpdateFlow(appUpdateInfo: appupdate.AppUpdateInfo, updateType: Int, activity: Activity, requestId: Int) {
        // The listener is registered before the flow starts, so the first status updates of the
        // flow are not lost.
        appUpdateManager.registerListener(this.installStateListener)
        try {
            // appUpdateInfo must be a GoogleAppUpdateInfo, as produced by GoogleAppUpdateTask; any
            // other implementation throws ClassCastException here.
            appUpdateManager.startUpdateFlowForResult((appUpdateInfo as GoogleAppUpdateInfo).appUpdateInfo, updateType, activity, requestId)
        } catch (e: IntentSender.SendIntentException) {
            Log.i("Exception...\n" + e)
            CrashlyticsFacade.recordException(e)
            appUpdateManager.unregisterListener(this.installStateListener)
        }
    }

    override fun createTask(): appupdate.AppUpdateTask {
        return GoogleAppUpdateTask(this)
    }

    override fun install() {
        appUpdateManager.completeUpdate()
    }

    override fun abort() {
        // The callback receives status 20 while the listener is still registered; it is removed
        // only after that.
        stateCallback().onStateChanged(20)
        appUpdateManager.unregisterListener(this.installStateListener)
    }

    override fun stopListening() {
        appUpdateManager.unregisterListener(this.installStateListener)
    }

    private val installStateListener = InstallStateUpdatedListener({ this.onInstallStateUpdated(it) })

    private fun onInstallStateUpdated(state: InstallState) {
        val status = state.installStatus()
        Log.i("GoogleAppUpdate.onStateUpdate(), state.status=" + status)
        stateCallback().onStateChanged(status)
    }
}
