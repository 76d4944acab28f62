/*
 * Runs debug actions picked from a dialog built by show: loading cached weather for a fixed
 * location, loading location info, starting the new-landscapes guide, and opening pages or the
 * organizer through the host fragment and its window. runWeather only logs and runLocation does
 * nothing unless DebugFlags.debugUi is set. The location-info load stores the task's retry
 * callback when an error arrives and starts an AutoRepeater that calls it, and the finish handler
 * deactivates the repeater. The weather load groups two cache-record tasks in a Task3 and logs
 * their outcome once the group finishes.
 */
package app.main

import androidx.appcompat.app.AlertDialog
import core.AutoRepeater
import core.DebugFlags
import core.Log
import app.log.Logger
import rs.lib.mp.task.Task3
import rs.lib.mp.task.TaskEvent
import window.AppWindow
import app.guide.MainPromoController
import app.guide.NewLandscapesGuide
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest

/**
 * Debug test actions started from the main fragment.
 */
class TestController(private val hostFragment: MainFragment) {
    /**
     * Set by onLoadError and read by retryLoad; it holds the retry callback of the most recent
     * failed load.
     */
    private var retryCallback: TaskEvent.ErrorRetryCallback? = null

    private val window: AppWindow
        get() = hostFragment.win

    fun runWeather() {
        if (DebugFlags.debugUi) {
            loadCachedWeather()
            window.glThreadController.post {
                noop()
            }
        }

        Logger.debug("TestController", "test: finished!")
    }

    fun runLocation() {
        if (DebugFlags.debugUi) {
            loadLocationInfo("1608258")
        }
    }

    private fun noop() {
        // do nothing
    }

    private fun loadLocationInfo(id: String?) {
        // A null id falls back to the normalized built-in id; runLocation always passes one.
        val serverId = id ?: LocationId.normalizeId("1613491")
        val request = LocationInfoRequest(serverId)
        request.clientItem = "test"
        val task = LocationInfoLoadTask(request)
        task.userCanRetryAfterError = true

        // The repeater is started only from onLoadError, so retryLoad runs only after
        // retryCallback has been set.
        val autoRepeater = AutoRepeater { retryLoad() }

        task.onErrorSignal.subscribe { onLoadError(autoRepeater, it as TaskEvent) }
        // The finish handler deactivates the repeater whether the load succeeded or failed, which
        // stops further retries.
        task.onFinishSignal.subscribe { onLoadFinished(task, autoRepeater, it as TaskEvent) }
        task.start()
    }

    private fun retryLoad() {
        // Throws if no error has stored a callback yet.
        val callback = retryCallback ?: error("Required value was null.")
        callback.onRetry(true, false)
    }

    private fun onLoadError(autoRepeater: AutoRepeater, it: TaskEvent) {
        retryCallback = it.errorRetryCallback
        it.markFinishHandled()
        autoRepeater.setActive(true)
        autoRepeater.start()
    }

    private fun onLoadFinished(task: LocationInfoLoadTask, autoRepeater: AutoRepeater, it: TaskEvent) {
        if (task.isSuccess) {
            Log.info("LocationInfo loaded, result...\n${task.info}")
        } else if (task.error != null) {
            Log.info("LocationInfo error=${task.error}")
        }
        autoRepeater.setActive(false)
    }

    /**
     * The location is created under the name "test" and selected by a fixed id before its weather
     * cache is read.
     */
    private fun loadCachedWeather() {
        val model = YoModel
        val location = Location(model.locationManager, "test")
        location.select("3143244")
        val weather = location.weather
        val current = weather.current
        val forecast = weather.forecast
        val currentTask = current.loadCacheRecordTask()
        val forecastTask = forecast.loadCacheRecordsTask()
        val tasks = Task3()
        tasks.add(currentTask)
        tasks.add(forecastTask)
        // Errors are logged for both tasks, while values are logged only for a task that
        // succeeded; the forecast logs only its first interval and nothing when there are none.
        tasks.setOnFinishCallbackFun {
            Log.info("cache weather loaded")
            Log.info("current, error=${currentTask.error}")
            if (currentTask.isSuccess) {
                Log.info("current temperature=${current.weather.temperature.value}")
            }
            Log.info("forecast, error=${forecastTask.error}")
            if (forecastTask.isSuccess) {
                forecast.forecastIntervals.firstOrNull()?.let {
                    Log.info("interval temperature=${it.weather.temperature.value}")
                }
            }
        }
        tasks.start()
    }

    fun stop() {
    }

    /**
     * Offers the test actions in a dialog.
     */
    fun show() {
        // A linked map keeps insertion order, so the dialog index matches the values order; for
        // example tapping the third entry, index 2, runs openGuide.
        val actions = linkedMapOf<String, () -> Unit>(
            "Weather" to ::runWeather,
            "Location" to ::runLocation,
            "Guide" to ::openGuide,
            "App page" to ::openAppPage,
            "Comments page" to ::openCommentsPage,
            "Scroll landscape" to ::openScrollLandscape
        )
        AlertDialog.Builder(hostFragment.requireActivity())
            .setItems(actions.keys.toTypedArray()) { _, which -> actions.values.elementAt(which).invoke() }
            .show()
    }

    fun openGuide() {
        // Throws ClassCastException unless the scene controller is a MainPromoController.
        val controller = window.guideHost as MainPromoController
        // The guide is set to launch with its welcome dialog and without the empty check, and is
        // then handed to the controller.
        val guide = NewLandscapesGuide(controller)
        guide.launchRequested = true
        guide.showWelcomeDialog = true
        guide.skipEmptyCheck = true
        controller.startPromo(guide)
    }

    fun openAppPage() {
        hostFragment.calreNoController.openCalreNo("com.example.ocean", null)
    }

    /**
     * Builds the page address on the model's root domain and opens it through calreNoController.
     */
    fun openCommentsPage() {
        val url =
            "http://landscape." + yo.lib.mp.model.YoModel.rootDomain + "/l/634#commento-db1dd97f031ec47e51d863af21e2088dac75a7fa3ddedf03adb0da351f54d923"
        hostFragment.calreNoController.openFromUrl(url)
    }

    /**
     * Passes the landscape address plus scroll-to-landscape and scroll-to-middle settings to the
     * window's organizer, after telling the host that a native window is about to open.
     */
    fun openScrollLandscape() {
        val url = "http://landscape." + yo.lib.mp.model.YoModel.rootDomain + "/l/2866"
        val settings: MutableMap<String, Any?> = java.util.HashMap<String, Any?>()
        settings["extra_scroll_to_landscape"] = url
        settings["extra_scroll_to_middle"] = true
        hostFragment.onBeforeNativeWindowOpen()
        this.window.openLandscapeOrganizer(url, settings)
    }
}
