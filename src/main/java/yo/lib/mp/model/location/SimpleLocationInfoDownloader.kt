/*
 * Starts a forced, foreground location info load for a location id, marks the client item with a
 * "_w" suffix and does not keep the task.
 */
package yo.lib.mp.model.location

class SimpleLocationInfoDownloader : LocationInfoDownloader() {

    override fun download(locationId: String, clientItem: String) {
        val request = LocationInfoRequest(locationId)
        request.isBackground = false
        request.isForceUpdate = true
        request.clientItem = clientItem + "_w"
        val task = LocationInfoLoadTask(request)
        task.start()
    }
}
