package startup

import android.location.Location
import android.os.Looper
import core.AppHolder
import java.util.UUID
import yo.lib.mp.model.server.ServerParams

/**
 * Checks that the app has started and that work runs on the thread it belongs to: the main
 * thread for UI and model state, a worker thread for blocking requests and storage.
 */
object AppInit {
    /**
     * Throws IllegalStateException until the application is attached.
     */
    @JvmStatic
    fun ensureInitialized() {
        AppHolder.getApplication()
    }

    @JvmStatic
    fun ensureInit() = ensureInitialized()

    @JvmStatic
    fun ensureLoaded() = ensureInitialized()

    @JvmStatic
    fun init() = ensureInitialized()

    private fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    @JvmStatic
    fun assertMainThread() {
        check(isMainThread()) { "Expected the main thread, was ${Thread.currentThread().name}" }
    }

    @JvmStatic
    fun assertThread() = assertMainThread()

    @JvmStatic
    fun check() = assertMainThread()

    @JvmStatic
    fun assertWorkerThread() {
        check(!isMainThread()) { "Expected a worker thread, was the main thread" }
    }

    /**
     * A blocking request waits for the network, so it must not run on the main thread.
     */
    @JvmStatic
    fun beforeBlockingRequest() = assertWorkerThread()

    /**
     * An async request is started from the main thread, which receives its result.
     */
    @JvmStatic
    fun beforeAsyncRequest() = assertMainThread()

    /**
     * The distance in metres between two points given in degrees, along the WGS84 ellipsoid.
     */
    @JvmStatic
    fun distance(latitude1: Double, longitude1: Double, latitude2: Double, longitude2: Double): Float {
        val result = FloatArray(1)
        Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, result)
        return result[0]
    }

    @JvmStatic
    fun createUniqueId(): String = UUID.randomUUID().toString()

    /**
     * The server params as a map, in the order they were set.
     */
    @JvmStatic
    fun convertParams(params: ServerParams): Map<String, String?> {
        val result = LinkedHashMap<String, String?>()
        for (name in params.keys()) {
            result[name] = params[name]
        }
        return result
    }
}
