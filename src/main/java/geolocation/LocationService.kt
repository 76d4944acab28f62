package geolocation

import geo.LocationData
import rs.lib.mp.RsError
import rs.lib.mp.event.MotionSignal

/**
 * A source of device positions: one-off detection and continuous monitoring.
 */
abstract class LocationService {
    private val locationSignal = MotionSignal<LocationData?>()
    private val errorSignal = MotionSignal<RsError>()
    private val permissionSignal = PermissionSignal()

    fun locationSignal(): MotionSignal<LocationData?> = locationSignal

    fun errorSignal(): MotionSignal<RsError> = errorSignal

    fun permissionSignal(): PermissionSignal = permissionSignal

    abstract fun isAvailable(): Boolean

    abstract fun isMonitoring(): Boolean

    abstract fun startMonitoring()

    abstract fun stopMonitoring()

    abstract fun requestHighAccuracy()

    abstract fun releaseHighAccuracy()

    /**
     * A task that finds the position once, or null when the service cannot detect it now.
     */
    abstract fun createDetectionTask(): LocationRequestTask?

    open fun dispose() {
        locationSignal.removeAll()
        errorSignal.removeAll()
        permissionSignal.removeAll()
    }

    /**
     * Tells its subscribers that the location permission changed.
     */
    class PermissionSignal {
        private val listeners = ArrayList<() -> Unit>()

        fun subscribe(listener: () -> Unit) {
            listeners.add(listener)
        }

        fun unsubscribe(listener: () -> Unit) {
            listeners.remove(listener)
        }

        internal fun removeAll() {
            listeners.clear()
        }

        fun dispatch() {
            for (listener in ArrayList(listeners)) listener()
        }
    }

    companion object {
        /**
         * Set while positions are faked for debugging.
         */
        @JvmField
        var isDebugMode = false
    }
}
