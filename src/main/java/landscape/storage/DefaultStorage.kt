package landscape.storage

/**
 * The app's own files folder, used when no other landscape storage is available
 */
class DefaultStorage : StorageProvider
