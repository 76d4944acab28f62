/*
 * Follows the device location through a LocationService and keeps the stored geo location and
 * pending request tasks up to date. Location updates are compared with the stored coordinates. A
 * move over 500 m starts a location-info download; otherwise waiting tasks finish at once with the
 * current info. locationInfoKnown stores a resolved location, tracks recent cities and finishes
 * the tasks. Monitoring stays on while there are counted monitoring requests or live request
 * tasks, and geo location is enabled. locationService must be assigned before the calls that use
 * its getter.
 */
package yo.lib.mp.model.location

import build.BuildFlags
import geo.LocationData
import geolocation.LocationRequestTask
import geolocation.LocationService
import startup.AppInit
import core.Log
import rs.lib.mp.RsError
import rs.lib.mp.event.MotionSignal
import time.TimeUtils
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel

class GeoLocationMonitor(locationManager: LocationManager) {
    var locationInfo: LocationInfo? = null
        private set
    @JvmField
    val onLastGeoLocationChange = MotionSignal<Any?>()
    /**
     * Visited ids in order of last visit, newest at the end, capped at MAX_LAST_LOCATIONS.
     */
    val visitedLocationIds = ArrayList<String>()
    private var _locationService: LocationService? = null
    private var detectLocationTask: LocationRequestTask? = null
    private var locationManager: LocationManager
    /**
     * Kept balanced by requestMonitoring and releaseMonitoring; releasing at zero throws.
     */
    private var monitoringRequestCount = 0
    /**
     * Tasks join in onLocationRequestTaskStart and leave in onLocationRequestTaskFinish. Loops
     * over it iterate a copy because a finishing task can remove itself through
     * onLocationRequestTaskFinish.
     */
    private var locationRequestTasks = ArrayList<GeoLocationRequestTask>()
    private var isMonitoring = false
    private var isDisposed = false

    /**
     * The listeners are kept as fields so the same references can be removed from an old service
     * in the locationService setter.
     */
    private val onLocationChange: (LocationData?) -> Unit = { location ->
        locationChange(checkNotNull(location))
    }

    private val onMonitoringError: (RsError) -> Unit = { e ->
        monitoringError(e)
    }

    private val onLocationPermissionChange: () -> Unit = {
        this.locationManager.onLocationPermissionChange()
    }

    init {
        this.locationManager = locationManager
    }

    /**
     * The getter throws until a service is assigned. Assigning the current service again does
     * nothing. A replaced service is unsubscribed and disposed before the new one is subscribed.
     * The location manager then refreshes its watching.
     */
    var locationService: LocationService
        get() {
            return _locationService ?: throw NullPointerException("locationService is not assigned yet")
        }
        set(value) {
            if (_locationService == value) return
            val old = _locationService
            if (old != null) {
                old.locationSignal().remove(onLocationChange)
                old.errorSignal().remove(onMonitoringError)
                old.permissionSignal().unsubscribe(onLocationPermissionChange)
                old.dispose()
            }
            _locationService = value
            value.locationSignal().add(onLocationChange)
            value.errorSignal().add(onMonitoringError)
            value.permissionSignal().subscribe(onLocationPermissionChange)
            locationManager.updateGeoLocationWatching()
        }

    /**
     * Runs a one-shot detection; a second call while one runs throws. If the service returns no
     * task, nothing more happens. When a task finishes, updateMonitoring decides whether
     * continuous monitoring should follow.
     */
    private fun detectLocation() {
        if (detectLocationTask != null) throw IllegalStateException("androidLocationRequestTask is already running")
        val task = locationService.createDetectionTask()
        detectLocationTask = task
        if (task == null) return
        task.onFinishSignal.once {
            detectLocationTask = null
            updateMonitoring()
        }
        task.start()
    }

    private fun isSignificantlyAway(lat: Double, lon: Double, location: LocationData): Boolean {
        val latitude = location.latitude
        val longitude = location.longitude
        // NaN stored coordinates mean there is no earlier fix, so any location counts as away.
        if (lat.isNaN() or lon.isNaN()) {
            return true
        }
        val d = AppInit.distance(lat, lon, latitude, longitude)
        // Threshold is 500 meters, per the log text; for example, a distance of 600 returns true.
        val needDownload = d > 500

        if (TRACE && !LocationService.isDebugMode) {
            Log.i("GoogleGeoLocationMonitor.needDownloadLocationInfo(), needDownload=$needDownload\ndistance between location and last lastGeoLocation is $d meters")
        }
        return needDownload
    }

    /**
     * Near the stored point, the last-city timestamp is refreshed, any pending download is
     * cancelled and waiting tasks finish with the current locationInfo. When away, a download
     * starts and the tasks keep waiting.
     */
    private fun locationChange(location: LocationData) {
        if (TRACE) {
            Log.i("GeoLocationMonitor.locationChange(), ${location.latitude},${location.longitude}, accuracy=${location.accuracy}")
        }
        val gli = locationManager.geoLocationInfo
        var significantlyAway = isSignificantlyAway(gli.latitude, gli.longitude, location)
        if (significantlyAway) {
            Log.i("Significant location-change, ${location.latitude},${location.longitude}, accuracy=${location.accuracy}, distance=${AppInit.distance(gli.latitude, gli.longitude, location.latitude, location.longitude)}")
        }

        val geoInfoDownloader = locationManager.geoInfoDownloader
            ?: throw IllegalStateException("Required value was null.")

        val downloadPending = geoInfoDownloader.isPending()

        if (!significantlyAway) {
            gli.setLastCityIdTimestamp(TimeUtils.now())
            if (downloadPending) {
                // cancel download
                geoInfoDownloader.cancel()
            }
        }

        if (significantlyAway) {
            geoInfoDownloader.download(location, false)
        } else {
            val tasks: List<GeoLocationRequestTask> = ArrayList(locationRequestTasks)
            for (tasksitem in tasks) tasksitem.onLocationDetectionFinish(locationInfo, null)
        }
    }

    /**
     * Every waiting task fails with the service error.
     */
    private fun monitoringError(e: RsError) {
        val tasks: Array<GeoLocationRequestTask> = locationRequestTasks.toTypedArray()
        for (tasksitem in tasks) tasksitem.onLocationDetectionFinish(null, e)
    }

    private fun updateMonitoring() {
        // Example: monitoringRequestCount 0 with one live task and the flag enabled gives true.
        // Both zero gives false whatever the flag.
        val needMonitoring = !(monitoringRequestCount == 0 && locationRequestTasks.size == 0) && BuildFlags.instance.isGeoLocationEnabled()
        if (TRACE) {
            Log.i("GeoLocationMonitor.updateMonitoring(), needMonitoring=$needMonitoring")
        }
        // Start or stop is called only when the service state differs from the wanted state.
        if (locationService.isMonitoring() == needMonitoring) return
        if (!needMonitoring) {
            locationService.stopMonitoring()
            return
        }
        locationService.startMonitoring()
    }

    fun dispose() {
        isDisposed = true
        locationService.dispose()
    }

    /**
     * The id is moved to the end of the visited list. Growing past 50 drops the oldest, so with 50
     * ids a new one makes 51 and index 0 is removed. A missing cache entry for the id throws after
     * locationInfo and the list are already updated.
     */
    fun locationInfoKnown(latitude: Double, longitude: Double, altitude: Double, accuracy: Float, info: LocationInfo) {
        val id = info.id
        var i = visitedLocationIds.indexOf(id)
        if (i != -1) visitedLocationIds.removeAt(i)
        visitedLocationIds.add(id)
        i = visitedLocationIds.size
        if (i > MAX_LAST_LOCATIONS) visitedLocationIds.removeAt(0)
        locationInfo = info
        if (TRACE) {
            Log.i("locationInfoKnown(), id=$id, name=${info.formatTitleWithSubtitle()}")
        }
        LocationInfoCache.getOrNull(id) ?: throw IllegalStateException("LocationInfo is null for locationId=$id")
        val gli = locationManager.geoLocationInfo
        gli.setCoordinates(latitude, longitude)
        gli.setAltitude(altitude)
        gli.setAccuracy(accuracy)

        // previousMainCityId holds the city of the new id; lastMainCityId holds the city of the id
        // stored before.
        val previousMainCityId = LocationId.normalizeIdOrNull(locationManager.resolveCityIdOrNull(id))

        val lastMainCityId = LocationId.normalizeIdOrNull(locationManager.resolveCityIdOrNull(gli.locationId))
        if (lastMainCityId != previousMainCityId) {
            // A city left after more than 7200000 ms (2 hours) between its first and last
            // timestamps is added to recents. Either timestamp unset skips this. The first-city
            // timestamp then restarts for the new city.
            if (lastMainCityId != null && !TimeUtils.isUnset(gli.getFirstCityIdTimestamp()) && !TimeUtils.isUnset(gli.getLastCityIdTimestamp())) {
                val duration = gli.getLastCityIdTimestamp() - gli.getFirstCityIdTimestamp()

                if (duration > 7200000) locationManager.addRecent(lastMainCityId)
            }
            gli.setFirstCityIdTimestamp(TimeUtils.now())
        }

        val oldLastLocationId = LocationId.normalizeIdOrNull(gli.locationId)
        if (oldLastLocationId != id) {
            gli.locationId = id
        }
        gli.setLastCityIdTimestamp(TimeUtils.now())
        gli.apply()

        // Dispatched after gli.apply(), so listeners see the stored values.
        onLastGeoLocationChange.dispatch(null)

        val tasks: List<GeoLocationRequestTask> = ArrayList(locationRequestTasks)
        for (tasksitem in tasks) tasksitem.onLocationDetectionFinish(info, null)
    }

    fun onLocationRequestTaskFinish(task: GeoLocationRequestTask?) {
        locationRequestTasks.remove(task)
        updateMonitoring()
    }

    /**
     * If monitoring is already on and info exists with no pending download, the task finishes
     * immediately; otherwise it waits for the next location result. If monitoring is off,
     * updateMonitoring may start it.
     */
    fun onLocationRequestTaskStart(task: GeoLocationRequestTask) {
        locationRequestTasks.add(task)
        if (locationService.isMonitoring()) {
            val downloader = locationManager.geoInfoDownloader
                    ?: throw IllegalStateException("Required value was null.")
            // location info already exists
            if (locationInfo != null && !downloader.isPending()) {
                task.onLocationDetectionFinish(locationInfo, null)
            }
        } else {
            updateMonitoring()
        }
    }

    /**
     * Does nothing when no service is assigned, unlike calls through the locationService getter.
     */
    fun releaseHighAccuracy() {
        _locationService?.releaseHighAccuracy()
    }

    fun releaseMonitoring() {
        if (monitoringRequestCount == 0) throw IllegalStateException("monitoringRequestCount is 0")
        monitoringRequestCount--
        updateMonitoring()
    }

    fun requestHighAccuracy() {
        _locationService?.requestHighAccuracy()
    }

    /**
     * Only bumps the count and may start a one-shot detection. Continuous monitoring starts in
     * updateMonitoring once that detection finishes and the count is above zero.
     */
    fun requestMonitoring() {
        monitoringRequestCount++
        //already monitoring
        if (locationService.isMonitoring()) return
        // already in detection of location mode
        if (detectLocationTask != null) return
        detectLocation()
    }

    /**
     * Restores the last known info from the cache for the stored id; it may be null. The id also
     * seeds the visited list.
     */
    fun start() {
        val id = locationManager.geoLocationInfo.locationId
        if (id != null) {
            locationInfo = LocationInfoCache.getOrNull(id)
            visitedLocationIds.add(id)
        }
    }

    companion object {
        @JvmField
        var TRACE = false
        private const val MAX_LAST_LOCATIONS = 50

        @JvmStatic
        fun getDefaultGeoLocationServiceId(): String {
            return if (YoModel.store == Store.HUAWEI) "huawei_fused" else "google_fused"
        }
    }
}
