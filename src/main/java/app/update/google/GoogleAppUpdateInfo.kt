/*
 * Wraps a Play Core AppUpdateInfo so that the app can see it as appupdate.AppUpdateInfo. Each
 * method forwards directly to the wrapped object.
 */
package app.update.google

import com.google.android.play.core.appupdate.AppUpdateInfo

@Suppress("unused", "MemberVisibilityCanBePrivate")
class GoogleAppUpdateInfo(val appUpdateInfo: AppUpdateInfo): appupdate.AppUpdateInfo {
    override fun installStatus(): Int {
        return appUpdateInfo.installStatus()
    }

    override fun isUpdateTypeAllowed(appUpdateType: Int): Boolean {
        return appUpdateInfo.isUpdateTypeAllowed(appUpdateType)
    }

    override fun updateAvailability(): Int {
        return appUpdateInfo.updateAvailability()
    }

}
