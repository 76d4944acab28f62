/*
 * Permissive StoragePolicy: every permission check passes and none is revoked, including array
 * checks over any values.
 */
package landscape.storage

/**
 * Policy that grants every permission.
 */
class AllowAllStoragePolicy : StoragePolicy() {
    override fun isGranted(permission: StoragePermission): Boolean = true
    override fun isRevoked(permission: StoragePermission): Boolean = false
    override fun createArrayCheck(): ArrayPermissionCheck = AllowAllArrayCheck()

    /**
     * Only constructible inside the module, via createArrayCheck.
     */
    class AllowAllArrayCheck internal constructor() : ArrayPermissionCheck() {
        override fun check(values: IntArray): Boolean = true
    }
}
