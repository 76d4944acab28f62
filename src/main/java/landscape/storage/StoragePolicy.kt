package landscape.storage

/**
 * Says which permissions the app holds for its landscape storage.
 */
abstract class StoragePolicy {
    abstract fun isGranted(permission: StoragePermission): Boolean

    /**
     * The user took the permission back after granting it
     */
    abstract fun isRevoked(permission: StoragePermission): Boolean

    abstract fun createArrayCheck(): ArrayPermissionCheck
}
