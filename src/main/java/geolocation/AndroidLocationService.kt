/*
 * Adapts Android's LocationManager to LocationService. A one-off detection reads the newest cached
 * fix. Monitoring registers a listener that forwards every update to the location signal. An
 * app-state listener reports permission changes. The accuracy flag takes effect only when
 * monitoring starts, so changing it restarts monitoring. dispose unhooks the lifecycle listener.
 */
package geolocation

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import app.host3.Host
import geo.LocationData
import permissions.LocationPermissions

/**
 * [LocationService] over Android's location manager: the network provider, or GPS while high
 * accuracy is requested, as far as the app holds the location permission.
 */
class AndroidLocationService(context: Context) : LocationService() {
    private val context = context.applicationContext
    /**
     * May be null; each method treats a missing manager as unavailable and does nothing.
     */
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
    private var monitoring = false
    private var highAccuracy = false

    /**
     * The same listener instance is passed to requestLocationUpdates and removeUpdates, so
     * stopping detaches it.
     */
    private val listener = LocationListener { location -> locationSignal().dispatch(toData(location)) }

    private fun isPermitted(): Boolean = LocationPermissions.INSTANCE.hasLocationPermission()

    /**
     * Last permission state seen; it is compared on each foreground return, so each change is
     * reported once.
     */
    private var permitted = isPermitted()

    /**
     * Back in the foreground, a location permission granted or taken back in the system settings
     * meanwhile goes to the permission signal.
     */
    private val appStateListener: (Any?) -> Unit = {
        if (!Host.appLifecycleCallbacks.isInBackground && isPermitted() != permitted) {
            // The state differs from the stored one, so flipping it brings the two back in line.
            permitted = !permitted
            permissionSignal().dispatch()
        }
    }

    init {
        Host.appLifecycleCallbacks.stateChanged.add(appStateListener)
    }

    private fun provider(manager: LocationManager): String =
        if (highAccuracy && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER

    override fun isAvailable(): Boolean {
        val m = manager ?: return false
        return isPermitted() && (m.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || m.isProviderEnabled(LocationManager.GPS_PROVIDER))
    }

    override fun isMonitoring(): Boolean = monitoring

    @SuppressLint("MissingPermission")
    override fun startMonitoring() {
        val m = manager ?: return
        // The monitoring flag keeps a second call from registering the listener twice.
        if (monitoring || !isAvailable()) return
        monitoring = true
        // Updates come at most once per minute or per 100 metres moved, and are delivered on the
        // main thread.
        m.requestLocationUpdates(provider(m), MIN_TIME_MS, MIN_DISTANCE_M, listener, Looper.getMainLooper())
    }

    override fun stopMonitoring() {
        if (!monitoring) return
        monitoring = false
        manager?.removeUpdates(listener)
    }

    override fun requestHighAccuracy() {
        highAccuracy = true
        restartMonitoring()
    }

    override fun releaseHighAccuracy() {
        highAccuracy = false
        restartMonitoring()
    }

    /**
     * When not monitoring, nothing restarts, and the new accuracy is used at the next start.
     */
    private fun restartMonitoring() {
        if (!monitoring) return
        stopMonitoring()
        startMonitoring()
    }

    override fun createDetectionTask(): LocationRequestTask? {
        val m = manager ?: return null
        if (!isAvailable()) return null
        return LastLocationTask(m)
    }

    /**
     * The lifecycle listener is removed before the superclass clears the signals.
     */
    override fun dispose() {
        Host.appLifecycleCallbacks.stateChanged.remove(appStateListener)
        stopMonitoring()
        super.dispose()
    }

    /**
     * The newest position that an enabled provider holds, passed on as a location change; none
     * when no provider has fixed one yet.
     */
    private inner class LastLocationTask(private val manager: LocationManager) : LocationRequestTask() {
        @SuppressLint("MissingPermission")
        override fun doStart() {
            // getProviders(true) lists only enabled providers. The fix with the largest
            // elapsedRealtimeNanos is the newest. With no cached fix the result stays null.
            location = manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }
                .maxByOrNull { it.elapsedRealtimeNanos }?.let { toData(it) }
            location?.let { locationSignal().dispatch(it) }
            // The task finishes whether or not a fix was found.
            done()
        }
    }

    private companion object {
        const val MIN_TIME_MS = 60_000L
        const val MIN_DISTANCE_M = 100f

        fun toData(location: Location) = LocationData(location.latitude, location.longitude, location.altitude, location.accuracy)
    }
}
