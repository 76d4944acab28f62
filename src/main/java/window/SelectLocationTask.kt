package window

import core.HostTask
import core.Platform
import landscape3.LandscapeFactory
import landscape3.LandscapeNest
import landscape3.LandscapeTask
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.Task3
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TargetTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.weather.WeatherLoadTask

/**
 * Coordinates selection of a new location.
 * 1) if the location info is not cached yet, a location info load task is created after doInit()
 * 2) once the location info is known, the weather load task is created and the landscape is resolved
 */
class SelectLocationTask(private val location: Location, private val landscapeNest: LandscapeNest, locationId: String) : Task3() {
    val locationId: String
    var landscapeIdOverride: String? = null
    /**
     * Set in run() before finishCallback can read it, and may change later in selectLocation().
     */
    private lateinit var resolvedLandscapeId: String
    private var resolvedLandscape: LandscapeTask? = null
    private var infoTask: LocationInfoLoadTask? = null
    private val infoListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            val e = event as TaskEvent
            val task = e.task
            // Removing itself keeps it from firing more than once. A failed load stops here
            // without selecting the location.
            task.onFinishSignal.remove(this)
            this@SelectLocationTask.infoTask = null
            if (!task.isSuccess) return
            selectLocation()
            finishCallback.onFinish(e)
        }
    }
    private val finishCallback = object : Task2.FinishCallback {
        override fun onFinish(e: TaskEvent) {
            // A new landscape is created only when the resolved id differs; the current one stays
            // until doFinish replaces it, so a failed info load leaves it shown. The moment model
            // is applied in both cases.
            if (!e.task.isSuccess) return
            // While the location info is loading, infoListener runs this once the id is known.
            if (infoTask != null) return
            resolvedLandscape = null
            val oldLandscape = landscapeNest.landscape
            val oldLandscapeId = oldLandscape.requiredInfo.id
            val momentModel = landscapeNest.context.momentModel
            momentModel.location.apply()
            momentModel.apply()
            if (resolvedLandscapeId == oldLandscapeId) return
            val context = landscapeNest.context
            val landscape = LandscapeFactory.create(context, resolvedLandscapeId)
            this@SelectLocationTask.add(landscape, true)
            resolvedLandscape = landscape
        }
    }

    init {
        userCanCancel = true
        this.locationId = locationId
        this.name = "SelectLocationTask, locationId=$locationId"
    }

    /**
     * On cancel the nest stays hidden from doStart. On error it is shown, but no new landscape is
     * installed.
     */
    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)

        if (isCancelled) {
            // Cancel the pending location info task.
            if (infoTask != null) {
                cancelInfoTaskOnMainThread()
            }
            return
        }

        // Make landscape of new location visible.
        landscapeNest.setVisible(true)
        if (error != null) {
            // A landscape loaded before the failure is not installed, so it is disposed here. One
            // still loading was cancelled by super.doFinish and disposed by its own task.
            resolvedLandscape?.let { if (it.isSuccess) it.landscape.dispose() }
            return
        }
        // Non-null only when finishCallback created a landscape for a changed id.
        resolvedLandscape?.let { newLandscape ->

            // Install the newly loaded landscape.
            landscapeNest.setLandscape(newLandscape.landscape)
        }
    }

    override fun doInit() {
        super.doInit()

        val resolveOnLoadedTask = TargetTask(Platform.mainThread(), object : HostTask {
            override fun run() {
                // Throws IllegalStateException when the location id cannot be resolved.
                val resolvedId = YoModel.locationManager.resolveId(locationId) ?: error("Required value was null.")
                resolvedLandscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
                // If the location info is cached, select right away, otherwise load it first.
                val info = LocationInfoCache.getOrNull(resolvedId)
                if (info != null) {
                    selectLocation()
                    return
                }
                val request = LocationInfoRequest(resolvedId)
                request.clientItem = "SelectLocationTask"
                val task = LocationInfoLoadTask(request)
                task.name = "LocationInfoLoadTask from SelectLocationTask"
                task.onFinishSignal.add(infoListener)
                this@SelectLocationTask.add(task)
                infoTask = task
            }
        })
        resolveOnLoadedTask.onFinishCallback = finishCallback
        this.add(resolveOnLoadedTask)
    }

    override fun doStart() {
        // Hidden before the children start. doFinish shows it again unless the task was cancelled.
        landscapeNest.setVisible(false)
        super.doStart()
    }

    private fun selectLocation() {
        // Called from the main-thread TargetTask and from infoListener. Both must be on the main
        // thread.
        Platform.mainThread().checkThread()
        val request = YoModel.locationManager.createWeatherRequest(locationId, "current")
        request.clientItem = "selectLocationTask"

        val weatherLoadTask = WeatherLoadTask(request)
        weatherLoadTask.name = weatherLoadTask.name + " from onLocationInfoKnown.SelectLocationTask"
        // A 2000 ms limit, and no user retry after a failed weather load.
        weatherLoadTask.setTimeoutMs(2000)
        weatherLoadTask.userCanRetryAfterError = false
        add(weatherLoadTask, true)
        val landscapeManager = YoModel.landscapeManager
        // A set landscapeIdOverride wins over the id mapped to the location.
        resolvedLandscapeId = landscapeIdOverride ?: landscapeManager.resolveLandscapeIdForLocationId(locationId)

        // A native landscape without a registered builder falls back to the default landscape.
        if (NativeLandscapeIds.isNative(resolvedLandscapeId) && landscapeNest.context.getBuilderRegistry().findFactory(resolvedLandscapeId) == null) {
            resolvedLandscapeId = landscapeManager.getDefaultLandscapeId()
        }

        location.select(locationId)
    }

    private fun cancelInfoTaskOnMainThread() {
        Platform.mainThread().post {
            // infoListener may clear infoTask before this runs, so it is checked again here.
            if (infoTask == null) return@post
            if (!infoTask!!.isRunning) return@post
            infoTask!!.cancel()
        }
    }
}
