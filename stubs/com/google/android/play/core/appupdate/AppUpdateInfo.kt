// Stand-in for Play Core's AppUpdateInfo: no update available, nothing being installed.
package com.google.android.play.core.appupdate

class AppUpdateInfo {
    /** InstallStatus.UNKNOWN */
    fun installStatus(): Int = 0

    fun isUpdateTypeAllowed(appUpdateType: Int): Boolean = false

    /** UpdateAvailability.UPDATE_NOT_AVAILABLE */
    fun updateAvailability(): Int = 1
}
