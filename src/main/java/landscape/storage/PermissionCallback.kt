package landscape.storage

/**
 * Receives the grant results of a permission request.
 */
interface PermissionCallback {
    fun onPermissionResult(grantResults: IntArray)
}
