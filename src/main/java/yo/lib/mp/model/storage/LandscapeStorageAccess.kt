package yo.lib.mp.model.storage

/**
 * The user's landscape folder as far as the landscape import needs it.
 */
interface LandscapeStorageAccess {
    fun isStorageDirAvailable(): Boolean

    fun forgetCurrentStorageFolder()
}
