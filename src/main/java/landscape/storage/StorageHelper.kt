/*
 * Global holder of storage access, fallback provider and policy; permission queries delegate to
 * the current policy.
 */
package landscape.storage

import yo.lib.mp.model.storage.LandscapeStorageAccess
import yo.lib.mp.model.storage.YoStorage

object StorageHelper  {
    /**
     * Must be assigned before first read, or access throws.
     */
    lateinit var storageAccess: LandscapeStorageAccess
    var fallbackStorage: StorageProvider = DefaultStorage()
    var storagePolicy: StoragePolicy = AllowAllStoragePolicy()

    @JvmStatic
    fun isSafAvailable(): Boolean = YoStorage.isSafAvailable()

    fun hasPermission(permission: StoragePermission): Boolean = storagePolicy.isGranted(permission)
}
