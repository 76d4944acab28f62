package landscape.storage

/**
 * Receives the answer to a runtime permission request, one grant result per permission asked.
 */
interface PermissionCallback {
    fun onPermissionResult(grantResults: IntArray)
}
