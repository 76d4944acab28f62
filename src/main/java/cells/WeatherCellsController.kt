package cells

import rs.lib.mp.event.ObservableProperty
import state.LoadState
import overlay.WeatherTile
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.weather.MomentWeather
import yo.radar.view.WeatherCellsBar

/**
 * The forecast weather of the radar location at each radar frame, for the timeline's weather
 * strip.
 */
class WeatherCellsController {
    private lateinit var location: Location
    private val loadState = ObservableProperty(LoadState.DEFAULT)
    private var frames: List<WeatherTile> = emptyList()
    private var bar: WeatherCellsBar? = null
    private var isLandscape = false

    private val onForecastChange: (Any?) -> Unit = { update() }

    fun setLandscape(value: Boolean) {
        isLandscape = value
        bar?.setCompact(value)
    }

    fun setLocation(location: Location) {
        this.location = location
        location.weather.forecast.onChange.add(onForecastChange)
    }

    fun getLocation(): Location = location

    fun loadState(): ObservableProperty<LoadState> = loadState

    fun load() {
        loadState.setValue(LoadState.PROGRESS)
        val task = location.weather.forecast.loadWeatherTask(false, -1L, false)
        // A fresh cache record finishes the task within its start. A forecast with no intervals
        // is loaded too: its cells are empty.
        val finish = {
            if (task.error != null) loadState.setValue(LoadState.ERROR) else {
                loadState.setValue(LoadState.SUCCESS)
                update()
            }
        }
        if (task.isFinished) finish() else task.onFinishSignal.addOnce { finish() }
    }

    private fun update() {
        if (location.weather.forecast.have()) loadState.setValue(LoadState.SUCCESS)
        bar?.setWeatherCells(getCells())
    }

    fun setFrames(frames: List<WeatherTile>) {
        this.frames = frames
    }

    fun attachBar(bar: WeatherCellsBar) {
        this.bar = bar
        bar.setCompact(isLandscape)
    }

    /**
     * The weather of the forecast interval at each frame's time, null where no interval covers it.
     */
    fun getCells(): List<MomentWeather?> {
        val forecast = location.weather.forecast
        return frames.map { forecast.findForecastIntervalForGmt(it.getTime())?.weather }
    }

    fun dispose() {
        location.weather.forecast.onChange.remove(onForecastChange)
        bar = null
        location.dispose()
    }
}
