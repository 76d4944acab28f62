/*
 * Combines the current and forecast weather of one location and relays their events. A change in
 * either part marks its flag on a pending LocationWeatherDelta and calls apply(), which sends that
 * delta as one "change" event on onChange and clears it. Load tasks launched by either part are
 * gathered into one shared Task3. That task is started on the first launch, announced on
 * onNewTask, and dropped when it finishes, so the next launch builds a fresh one.
 */
package yo.lib.mp.model.location.weather

import rs.lib.mp.event.Event
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.Task3
import rs.lib.mp.task.NewTaskEvent
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import core.Platform
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoDelta
import yo.lib.mp.model.weather.alert.WeatherAlertReport

class LocationWeather(private val location: Location) {
    /**
     * Pending change flags; null when nothing has changed since the last apply(), created on
     * demand by requestDelta().
     */
    private var delta: LocationWeatherDelta? = null
    /**
     * Combined load task for both parts; null until a load is launched, and reset to null by its
     * finish listener.
     */
    var weatherTask: Task3? = null
    var onChange = MotionSignal<Event>()
    var onNewTask = MotionSignal<Event>()
    val onMainAlertReportChange = MotionSignal<WeatherAlertReport?>()

    var mainAlertReport: WeatherAlertReport? = null
        set(value) {
            // Equal reports are ignored, so listeners only hear real changes.
            if (field == value) return
            field = value
            onMainAlertReportChange.dispatch(value)
        }

    @JvmField
    var current = CurrentWeather(location)
    @JvmField
    var forecast = ForecastWeather(location)

    private val onCurrentTaskLaunch = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            // The event must be a NewTaskEvent, or the cast throws.
            handleWeatherLoadTaskLaunch((value as NewTaskEvent).task)
        }
    }
    private val onCurrentChange = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            // The flag is set and sent at once, so each change of the current part reaches
            // onChange right away, together with any flags already pending.
            requestDelta().current = true
            this@LocationWeather.apply()
        }
    }
    private val onForecastTaskLaunch = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            handleWeatherLoadTaskLaunch((value as NewTaskEvent).task)
        }
    }
    private val onForecastChange = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            requestDelta().forecast = true
            this@LocationWeather.apply()
        }
    }
    val weatherCacheLoadWatcher: Task3 = Task3().apply {
        name = "cacheLoadWatcher"
        isWatcher = true
    }

    init {
        current.onNewTask.add(onCurrentTaskLaunch)
        current.onChange.add(onCurrentChange)
        forecast.onNewTask.add(onForecastTaskLaunch)
        forecast.onChange.add(onForecastChange)
    }

    fun apply() {
        // Checks the location's thread, while the load methods check the platform thread.
        location.threadController.assertThread()
        val delta = delta ?: return
        val event = Event("change", delta)
        // Cleared before dispatch, so a listener that calls requestDelta() starts a new delta
        // instead of editing the one being delivered.
        this.delta = null
        onChange.dispatch(event)
    }

    fun cacheLoadStart(task: Task2) {
        Platform.threadController().assertThread()
        weatherCacheLoadWatcher.add(task)
    }

    fun dispose() {
        current.onNewTask.remove(onCurrentTaskLaunch)
        current.onChange.remove(onCurrentChange)
        current.dispose()
        forecast.onNewTask.remove(onForecastTaskLaunch)
        forecast.onChange.remove(onForecastChange)
        forecast.dispose()
        // The check runs later on the platform thread, so it sees whatever weatherTask holds at
        // that time.
        Platform.threadController().post {
            val task = weatherTask ?: return@post
            if (task.isRunning) {
                task.cancel()
            }
        }
    }

    fun handleWeatherLoadTaskLaunch(loadTask: Task2) {
        Platform.threadController().assertThread()
        var weatherTask = this.weatherTask
        if (weatherTask == null) {
            weatherTask = Task3()
            weatherTask.label = "Location Weather load"
            weatherTask.name = weatherTask.label
            this.weatherTask = weatherTask
        }
        // A task that has finished but has not yet been reset takes no more children, so the new
        // load is not added.
        if (weatherTask.isFinished) {
            return
        }
        weatherTask.add(loadTask, true, null)
        // A running task already has its start and finish listeners, so it only gains the new
        // child.
        if (weatherTask.isRunning) return
        val task = weatherTask
        val onStart: (TaskEvent) -> Unit = {
            onNewTask.dispatch(NewTaskEvent(task))
        }
        // Detaches itself and the start callback once the combined task is over
        val onFinish = object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                task.onStartSignal.remove(onStart)
                task.onFinishSignal.remove(this)
                this@LocationWeather.weatherTask = null
            }
        }
        weatherTask.onStartSignal.add(onStart)
        weatherTask.onFinishSignal.addListener(onFinish)
        weatherTask.start()
    }

    fun loadWeather(force: Boolean, time: Long = -1L, useCache: Boolean = false) {
        Platform.threadController().assertThread()
        current.loadWeatherTask(force, time, useCache)
        forecast.loadWeatherTask(force, time, useCache)
    }

    fun locationInfoChange(delta: LocationInfoDelta) {
        Platform.threadController().assertThread()
        // Skips a change that touched only the landscape: all=false, landscape=true,
        // stationInfo=false returns early, while any other mix reloads both parts.
        if (!delta.all && delta.landscape && !delta.stationInfo) return
        current.locationChange()
        forecast.locationChange()
    }

    fun locationSelected() {
        Platform.threadController().assertThread()
        current.locationChange()
        forecast.locationChange()
    }

    fun mainAlertReportReady(report: WeatherAlertReport?) {
        mainAlertReport = report
    }

    /**
     * Returns the same delta until apply() clears it, so flags set before one apply() arrive in
     * one event.
     */
    fun requestDelta(): LocationWeatherDelta {
        location.threadController.assertThread()
        var delta = this.delta
        if (delta == null) {
            delta = LocationWeatherDelta()
        }
        this.delta = delta
        return delta
    }
}
