package events

import landscape.storage.PermissionCallback
import landscape.storage.StoragePermission

/**
 * A view model asks its screen for runtime permissions; the answer goes to [callback].
 */
class PermissionEvent(val permissions: List<StoragePermission>, val requestCode: Int, val callback: PermissionCallback?)
