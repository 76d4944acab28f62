/*
 * Hands geo-location info downloads to a background worker: download records the location and
 * enqueues DownloadGeoLocationInfoWorker with its coordinates, and cancel or dispose cancel that
 * worker.
 */
package app.host.startup

import geo.LocationData
import yo.host.worker.DownloadGeoLocationInfoWorker
import yo.lib.mp.model.location.GeoLocationInfoDownloader

class HostGeoInfoDownloader : GeoLocationInfoDownloader() {

  private var pendingLocation: LocationData? = null

  override fun cancel() {
    DownloadGeoLocationInfoWorker.cancel()
  }

  override fun dispose() {
    cancel()
  }

  override fun download(location: LocationData, flag: Boolean) {
    pendingLocation = location
    DownloadGeoLocationInfoWorker.enqueue(
      location.latitude,
      location.longitude,
      location.altitude,
      location.accuracy,
      "wlid"
    )
  }

  override fun getPendingLocation(): LocationData? {
    return pendingLocation
  }

  /**
   * Pending only while the worker is scheduled; pendingLocation is never cleared in this class.
   */
  override fun isPending(): Boolean =
    DownloadGeoLocationInfoWorker.isScheduled && pendingLocation != null
}
