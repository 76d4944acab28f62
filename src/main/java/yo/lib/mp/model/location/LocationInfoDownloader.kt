package yo.lib.mp.model.location

/**
 * Starts the download of a location's info; [clientItem] tells the server what asked for it.
 */
abstract class LocationInfoDownloader {
    abstract fun download(locationId: String, clientItem: String)
}
