/*
 * Forwards each location info download request unchanged to DownloadLocationInfoWorker as queued
 * background work.
 */
package app.host.startup

import yo.host.worker.DownloadLocationInfoWorker
import yo.lib.mp.model.location.LocationInfoDownloader

class HostLocationInfoDownloader : LocationInfoDownloader() {

  override fun download(locationId: String, clientItem: String) {
    DownloadLocationInfoWorker.enqueueDownload(locationId, clientItem)
  }
}
