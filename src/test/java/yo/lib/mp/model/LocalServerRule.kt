package yo.lib.mp.model

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import app.bitmap.BitmapCache
import org.robolectric.RuntimeEnvironment
import core.AppHolder
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import rs.lib.mp.task.Task2
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository
import yo.lib.mp.model.landscape.showcase.ShowcaseModel
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.server.LocalServer
import yo.lib.mp.model.weather.WeatherManager

/**
 * Starts the local server stand-in and points YoModel's root domain at it; [run] starts a task
 * and runs the main looper until it finishes. At the end it runs the main looper until the bitmap
 * loads the test started have ended.
 */
class LocalServerRule : ExternalResource() {
    lateinit var server: LocalServer
        private set

    private var loadsBefore = emptySet<Any?>()
    private var weatherLoadsBefore = emptySet<Any?>()

    override fun before() {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        // The showcase an earlier test loaded from another server is dropped, in memory and stored.
        val field = LandscapeShowcaseRepository::class.java.getDeclaredField("showcaseModel")
        field.isAccessible = true
        field.set(YoModel.showcaseRepo, ShowcaseModel())
        val worker = Thread { YoModel.showcaseRepo.deleteShowcaseRecords() }
        worker.start()
        worker.join()
        server = LocalServer()
        server.start()
        GeneralSettings.setUserRootDomain(server.rootDomain)
        loadsBefore = bitmapLoads()
        weatherLoadsBefore = weatherLoads()
    }

    override fun after() {
        // A bitmap load ends on the main looper, whose queue Robolectric empties between tests: a
        // load left running would stay in BitmapCache, and a later test's load of the same image
        // would wait on it for ever. A showcase or weather load in flight ends too: the server's stop
        // would cut its answer short, a load whose answer is cut never ends, and a later load of the
        // same place would join it.
        val deadline = System.currentTimeMillis() + 10_000
        while (((bitmapLoads() - loadsBefore).isNotEmpty() || (weatherLoads() - weatherLoadsBefore).isNotEmpty() || YoModel.showcaseRepo.isShowcaseLoading()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        server.stop()
        // A showcase load the app started ends (failing without its server) before the next test.
        val showcaseDeadline = System.currentTimeMillis() + 10_000
        while (YoModel.showcaseRepo.isShowcaseLoading() && System.currentTimeMillis() < showcaseDeadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun weatherLoads(): Set<Any?> {
        val tasks = WeatherManager::class.java.getDeclaredField("tasks").apply { isAccessible = true }
        return (tasks.get(WeatherManager) as List<*>).toSet()
    }

    private fun bitmapLoads(): Set<Any?> {
        val tasks = BitmapCache::class.java.getDeclaredField("tasks").apply { isAccessible = true }
        return (tasks.get(BitmapCache) as Map<*, *>).values.toSet()
    }

    fun run(task: Task2) {
        task.start()
        val deadline = System.currentTimeMillis() + 10_000
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        check(task.isFinished) { "task did not finish: $task" }
    }

    /**
     * Loads a place's location info and makes it the fixed home.
     */
    fun fixHome(id: String) {
        // The app starts its location manager on the main looper; until then a loaded info is refused.
        val deadline = System.currentTimeMillis() + 10_000
        while (!YoModel.locationManager.isStarted && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        run(LocationInfoLoadTask(LocationInfoRequest(id).also { it.clientItem = "test" }))
        YoModel.locationManager.setFixedHomeId(id)
        YoModel.locationManager.apply()
    }

    /**
     * Tells the network callbacks (WorkManager's network constraint among them) that the network
     * is up: Robolectric reports none.
     */
    fun networkUp() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val network = checkNotNull(connectivity.activeNetwork)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        for (callback in shadowOf(connectivity).networkCallbacks) {
            callback.onAvailable(network)
            callback.onCapabilitiesChanged(network, capabilities)
        }
    }
}
