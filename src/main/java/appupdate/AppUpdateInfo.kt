package appupdate

/**
 * What the store says about an update of the app.
 */
interface AppUpdateInfo {
    fun installStatus(): Int

    fun isUpdateTypeAllowed(appUpdateType: Int): Boolean

    fun updateAvailability(): Int
}
