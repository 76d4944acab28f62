package permissionui

import android.app.Activity
import landscape.storage.StoragePermission
import landscape.storage.StoragePolicy

/**
 * The screen a view model asks permissions for, with the policy that says which are held.
 */
class PermissionContext(val activity: Activity, private val policy: StoragePolicy) {
    fun isGranted(permission: StoragePermission): Boolean = policy.isGranted(permission)
}
