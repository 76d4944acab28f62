package landscape.storage

/**
 * A place where landscapes can be stored
 */
interface StorageProvider
