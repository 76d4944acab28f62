/*
 * Looks up location information for one geographic position at a time and keeps retrying until it
 * succeeds or is cancelled. download stores the position as pending, subscribes to network changes
 * and, when online, starts a LocationInfoLoadTask whose finish callback is onTaskFinish. On
 * success the result goes to the location manager's geo location monitor and finish clears the
 * pending state. On error the AutoRepeater schedules a retry that runs retryDownload, and a
 * reconnect while a position is pending does the same.
 */
package yo.lib.mp.model.location

import core.AutoRepeater
import core.Log
import geo.LocationData
import app.download.NetworkMonitor
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel

class SimpleGeoLocationInfoDownloader : GeoLocationInfoDownloader() {
    private var pendingLocation: LocationData? = null
    private var locationInfoTask: LocationInfoLoadTask? = null
    private val onAutoRetryCallback: () -> Unit = {
        Log.i("SimpleLocationInfoDownloader.onRetry()")
        retryDownload()
    }

    private val autoRepeater: AutoRepeater = AutoRepeater(onAutoRetryCallback).apply {
        name = "SimpleLocationInfoDownloader"
        setEnabled(true)
    }

    /**
     * Altitude and accuracy are kept on the task rather than the request, so onTaskFinish can pass
     * them back to the monitor.
     */
    private fun createLocationInfoTask(location: LocationData, manual: Boolean): LocationInfoLoadTask {
        val request = LocationInfoRequest(location.latitude.toFloat(), location.longitude.toFloat())
        request.clientItem = "iosApp"
        val task = LocationInfoLoadTask(request)
        task.altitude = location.altitude
        task.accuracy = location.accuracy
        task.manual = manual
        task.name = "LocationInfoLoadTask from SimpleLocationInfoDownloader"
        return task
    }


    private fun finish() {
        Log.i("SimpleGeoLocationInfoDownloader.finish()")
        autoRepeater.reset()
        NetworkMonitor.events.removeListener(::onConnectionChange)
        pendingLocation = null
    }

    internal fun onConnectionChange(value: Any?) {
        if (GeoLocationMonitor.TRACE) Log.i("SimpleLocationInfoDownloader.onConnectionChange(), networkConnected=" + NetworkMonitor.isConnected())
        // When download is called offline, the position is left pending with no task, and the
        // request starts here once the network returns.
        if (NetworkMonitor.isConnected() && isPending()) {
            retryDownload()
        }
    }

    internal fun onTaskFinish(event: TaskEvent?) {
        val task = checkNotNull(event).task as LocationInfoLoadTask
        Log.i("SimpleLocationInfoDownloader.onTaskFinish()")
        if (task.error != null) {
            Log.i("error=" + task.error)
        }
        // A task that is cancelled without an error neither finishes nor retries, so the position
        // stays pending until a reconnect or a new download.
        if (task.isCancelled) {
            Log.i("cancelled")
        }
        if (task.isSuccess) {
            // Coordinates are read back from the float request fields, so the monitor receives
            // float precision values, not the original doubles.
            YoModel.locationManager.geoLocationMonitor.locationInfoKnown(task.request.latitude.toDouble(), task.request.longitude.toDouble(), task.altitude, task.accuracy, checkNotNull(task.info))
            finish()
        }
        if (task.error != null) {
            autoRepeater.scheduleRetry()
        }
    }

    private fun retryDownload() {
        val locationInfoTask: Task2? = this@SimpleGeoLocationInfoDownloader.locationInfoTask
        if (locationInfoTask != null && locationInfoTask.isRunning) {
            locationInfoTask.cancel()
        }
        // A position must be pending; calling this after finish or cancel throws.
        val pendingLocation = pendingLocation ?: throw IllegalStateException("pendingLocation is null")
        // Retries are always marked non-manual, even when the first download was manual.
        val task = createLocationInfoTask(pendingLocation, false)
        task.onFinishCallbackFun = { onTaskFinish(it) }
        task.start()
        this@SimpleGeoLocationInfoDownloader.locationInfoTask = task
    }

    override fun cancel() {
        val locationInfoTask: Task2? = locationInfoTask
        locationInfoTask?.cancel()
        this@SimpleGeoLocationInfoDownloader.locationInfoTask = null
        finish()
    }

    override fun dispose() {
        if (isPending()) {
            cancel()
        }
    }


    override fun download(location: LocationData, manual: Boolean) {
        Log.i("SimpleLocationInfoDownloader.download(), (" + location.latitude + ", " + location.longitude + ")")
        // Any running task is cancelled before the new position replaces the old one, so only the
        // latest position is looked up.
        locationInfoTask?.cancel()
        pendingLocation = location
        // Removing before adding keeps a single listener when download is called repeatedly.
        NetworkMonitor.events.removeListener(::onConnectionChange)
        NetworkMonitor.events.addListener(::onConnectionChange)
        if (!NetworkMonitor.isConnected()) return
        val task = createLocationInfoTask(location, manual)
        task.onFinishCallbackFun = { onTaskFinish(it) }
        task.start()
        locationInfoTask = task
    }

    override fun getPendingLocation(): LocationData? {
        return pendingLocation
    }

    override fun isPending(): Boolean {
        return pendingLocation != null
    }
}
