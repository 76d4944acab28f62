/*
 * Ties a moment in time to a location and keeps its weather, astronomy and day data in step with
 * that location. Changes pile up in one pending delta obtained through requestDelta, which also
 * activates a deferred action. When that action fires it runs validate, which applies the weather
 * controller, astro and day parts, then sends the delta to onChange as a "change" event and clears
 * it. Location events feed this path: info changes copy the time zone into the moment, and weather
 * changes mark everything changed. Enabling subscribes to the location and asks for a full update,
 * while dispose cancels work and releases every part.
 */
package yo.lib.mp.model.location.moment

import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.CacheWaitTask
import rs.lib.mp.thread.DeferredAction
import rs.lib.mp.time.Moment
import core.Log
import core.Platform
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.weather.MomentWeather

class MomentModel(
    @JvmField var location: Location,
    val name: String
) {

    companion object {
        const val MAX_ICE_TEMPERATURE = -2F
        const val MIN_ICE_TEMPERATURE = -10F

        private var ourCounter = 0L
    }

    /**
     * Changes pending since the last validate; requestDelta creates it lazily and validate sets it
     * back to null.
     */
    private var delta: MomentModelDelta? = null
    var isEnabled = false
        private set
    private var mainWeatherCacheWaitTask: CacheWaitTask? = null
    @JvmField
    var onChange = MotionSignal<Event>()
    @JvmField
    val moment: Moment = Moment()
    @JvmField
    val momentController: MomentController =
        MomentController(
            moment
        )
    @JvmField
    val weather: MomentWeather = MomentWeather()
    @JvmField
    val weatherController: MomentWeatherController =
        MomentWeatherController(
            this,
            weather
        )
    @JvmField
    val astro: MomentAstro = MomentAstro(this)
    @JvmField
    val day: MomentDay = MomentDay(this)
    /**
     * Captured at construction; validate only logs a warning if it later runs under a different
     * thread controller.
     */
    private val threadController = Platform.getThreadController()
    private val onLocationChange = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            val delta = value.data as LocationDelta
            // If a location info change arrives while info is null, the whole handler returns, so
            // the weather check below is skipped too.
            if (delta.all || delta.info) {
                if (location.info == null) {
                    return
                }
                moment.isDeviceTimeZone = location.isDeviceTimeZone
                moment.timeZone = location.timeZone
                moment.update()
                moment.apply()
                requestDelta().location = delta
            }
            // Any weather change marks the whole model changed, not just the weather parts.
            if (delta.weather != null) {
                requestDelta().all = true
            }
        }
    }
    /**
     * Each instance takes the next counter value, so the first model gets 1; uin appears only in
     * log text and the action name.
     */
    private var uin: Long = ++ourCounter
    private val validateAction = DeferredAction(::validate, "MomentModel.validate(), name=$name, uin=$uin")
    private var currentEvent: Event? = null

    init {
        setEnabled(true)
    }

    // Waits for the location weather cache to load, then applies the model and runs the callback.
    private fun afterCacheLoading(callback: () -> Unit) {
        Platform.getMainThreadController().checkThread()
        // Only one wait may be pending at a time; a second call before the first finishes throws.
        if (mainWeatherCacheWaitTask != null) throw IllegalStateException("mainWeatherCacheWaitTask is NOT null unexpectedly")
        val task = CacheWaitTask(location.weather.weatherCacheLoadWatcher)
        task.setOnFinishCallbackFun {
            // A cancelled wait skips both apply and the callback.
            if (it.task.isCancelled) return@setOnFinishCallbackFun
            apply()
            callback()
            mainWeatherCacheWaitTask = null
        }
        mainWeatherCacheWaitTask = task
        task.start()
    }

    private fun validate() {
        if (threadController != Platform.getThreadController()) {
            Log.warn("Thread mismatch")
        }
        // The parts are applied before the delta check, so they run even when no delta is pending.
        weatherController.apply()
        astro.apply()
        day.apply()

        val delta = this.delta
        if (delta == null) {
            Log.warn("MomentModel.validate(), delta is null, uin=$uin")
            return
        }
        // The sun and the moon were computed anew for the moved moment.
        if (delta.moment) delta.astro = true
        val event =
            DataEvent(
                "change",
                delta
            )
        // Delta is cleared before dispatch, so a listener that calls requestDelta gets a fresh
        // delta for the next round.
        this.currentEvent = event
        this.delta = null
        onChange.dispatch(event)
    }

    fun apply() {
        // Only marks the deferred action invalid; validate runs later when the action fires, not
        // inside this call.
        validateAction.invalidate()
    }

    fun dispose() {
        // Cancelling first keeps the wait's callback from calling apply on a disposed model.
        mainWeatherCacheWaitTask?.cancel()
        mainWeatherCacheWaitTask = null
        onChange.clear()
        setEnabled(false)
        validateAction.deactivate()
        validateAction.onInvalidate()
        momentController.dispose()
        weatherController.dispose()
        weather.dispose()
        astro.dispose()
        day.dispose()
    }

    fun invalidateAll() {
        requestDelta().all = true
    }

    fun isNight() = astro.isNight

    fun requestDelta(): MomentModelDelta {
        location.threadController.checkThread()
        // Reuses a pending delta, so several changes before validate merge into one change event.
        if (delta == null) {
            delta = MomentModelDelta()
        }
        validateAction.activate()
        return delta!!
    }

    fun setEnabled(value: Boolean) {
        // Repeating the current value does nothing, so the location listener is added only on a
        // false-to-true switch and removed only on true-to-false.
        if (isEnabled == value) return
        isEnabled = value
        if (value && location.info != null) {
            moment.isDeviceTimeZone = location.isDeviceTimeZone
            moment.timeZone = location.timeZone
            moment.update()
        }
        weatherController.setEnabled(value)
        astro.isEnabled = value
        day.isEnabled = value
        // Disabling removes the listener and returns without requesting a delta; enabling adds it
        // and requests a full update.
        if (!value) {
            location.onChange.removeListener(onLocationChange)
            return
        }
        location.onChange.addListener(onLocationChange)
        requestDelta().all = true
    }

    override fun toString(): String {
        return "Moment..." + "\n" + moment.toString() + "\nMomentWeather..." + "\n" + weather.toString() + "\n"
    }
}
