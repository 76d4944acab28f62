package landscape.storage

/**
 * The permissions a storage policy is asked about
 */
enum class StoragePermission {
    STORAGE,
    LOCATION
}
