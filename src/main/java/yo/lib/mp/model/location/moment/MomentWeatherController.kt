/*
 * Keeps one MomentWeather in step with a location's weather for whatever time its MomentModel
 * points at, recomputing it lazily. Change listeners (location, moment, the weather manager, debug
 * weather and a live timer tick) only mark it invalid, and apply() rebuilds it in validate(). A
 * live moment takes current weather, swapped for a nowcasting or forecast interval when current is
 * expired or stale. A moment less than half an hour ahead blends live weather toward the forecast,
 * and a later moment reads the forecast interval. For the home location, unexpired user weather is
 * laid over the provider values, and debug weather is laid over everything last.
 */
package yo.lib.mp.model.location.moment

import app.services.CrashlyticsFacade
import core.Platform
import rs.lib.mp.event.Event
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.time.Moment
import app.time.GuideTimer
import time.TimeUtils
import yo.lib.mp.model.location.weather.CurrentWeather
import yo.lib.mp.model.location.weather.ForecastWeather
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.UserWeather
import yo.lib.mp.model.weather.WeatherInterval
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.part.Precipitation
import yo.lib.mp.model.weather.part.SkyDescription
import yo.lib.mp.model.weather.part.Thunderstorm
import yo.lib.mp.model.yodata.YoString

/**
 * Updates `MomentWeather` instance based on the location weather and user weather override.
 * If `MomentModel.moment` is live shows current weather.
 * If `MomentModel.moment` is in the near future interpolates between live weather
 * and forecast weather.
 *
 * @param momentModel instance to reflect weather from
 * @param weather instance to update
 */
class MomentWeatherController(
    private val momentModel: MomentModel,
    private var weather: MomentWeather
) {
    /**
     * Debug weather, applied last over the computed weather.
     */
    private var _debugWeather: MomentWeather? = null
    /**
     * Toggled only through setEnabled(), which attaches or detaches all change listeners.
     */
    private var isEnabled = false
    private val userWeather = UserWeather()
    /**
     * Set first in dispose(); every posted block checks it so work queued before disposal does
     * nothing.
     */
    private var isDisposed = false
    /**
     * Cleared by invalidate() and set by apply() after validate(), so repeated apply() calls do no
     * work until something changes.
     */
    private var isValid = false
    private var lastLiveNowcastingInterval: WeatherInterval? = null

    /**
     * Provider weather of the home location, kept before user weather is applied over it.
     */
    private var providerWeather: MomentWeather? = null

    /**
     * Starts at -1; setting a different value schedules an invalidate on the location's thread.
     */
    private var limitedDaysCount = -1

    private val onDebugWeatherChange: ObjectEventListener<Any?>
    private val onLocationChange: (Event) -> Unit
    private val onMomentChange: ObjectEventListener<Moment>
    private val onLiveTick: ObjectEventListener<GuideTimer>
    /**
     * Weather manager changes only re-read user weather; the recompute follows from
     * postUserWeather's invalidate.
     */
    private val onWeatherManagerChange: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            postUserWeather()
        }
    }

    /**
     * Null until updateLiveWeather() has run once for a home location.
     */
    fun getProviderWeather(): MomentWeather? {
        return providerWeather
    }

    /**
     * Add values from debugWeather.
     */
    private fun debugOverrideWeather() {
        // Each field is copied only when the debug source provides it, so unset debug fields leave
        // computed values in place.
        val src = _debugWeather
        val dst = weather
        if (src == null) return
        if (src.have) {
            dst.have = true
        }
        if (src.temperature.isProvided()) {
            dst.temperature.setNumber(src.temperature)
        }
        if (src.sky.clouds.value != null) {
            dst.sky.clouds.setString(src.sky.clouds)
        }
        if (src.sky.precipitation.isProvided()) {
            dst.sky.precipitation.setContent(src.sky.precipitation)
            // Debug precipitation clears visibility so a provider visibility value does not sit
            // beside the forced precipitation.
            dst.visibility.clear()
        }
        if (src.sky.thunderstorm.isProvided()) {
            dst.sky.thunderstorm.setContent(src.sky.thunderstorm)
            if (src.sky.thunderstorm.have()) {
                dst.sky.description.value = "Thunderstorm"
                dst.sky.clouds.value = "overcast"
            }
        }
        if (src.wind.speed.isProvided()) {
            dst.wind.speed.setNumber(src.wind.speed)
            dst.wind.speed.calm = src.wind.speed.calm
            dst.wind.gustsSpeed.setNumber(src.wind.gustsSpeed)
        }
        if (src.wind.direction.isProvided()) {
            dst.wind.direction.setNumber(src.wind.direction)
            dst.wind.direction.variable = src.wind.direction.variable
        }
        if (src.visibility.isProvided()) {
            dst.visibility.set(src.visibility)
        }
        if (src.humidity.isProvided()) {
            dst.humidity.setNumber(src.humidity)
        }
    }

    /**
     * Records the current report's status in originalWeather, so that status stays visible when
     * the shown weather comes from a forecast or nowcasting interval.
     */
    private fun fillOriginal(c: CurrentWeather) {
        val w = weather.originalWeather
        w.source = "current"
        w.error = c.weather.error
        w.have = c.have()
        w.isExpired = c.isExpired
        w.updateTime = c.getUpdateTime()
    }

    /**
     * Checks if live nowcasting can or should be used
     */
    private fun findLiveNowcastingInterval(): WeatherInterval? {
        val weather = momentModel.location.weather
        val c: CurrentWeather = weather.current
        val now: Long = TimeUtils.now()
        // An update time later than now is treated as age 0.
        var currentAgeMs = now - c.getUpdateTime()
        if (currentAgeMs < 0) currentAgeMs = 0
        // Example: a report 10 minutes old is below the 15-minute limit, so null is returned and
        // the current report is used as is.
        if (currentAgeMs < NOWCASTING_EXPIRATION_AGE_MS) {
            // no live nowcasting for recent weather reports
            return null
        }
        val f: ForecastWeather = weather.forecast
        if ("foreca" != f.lastResponseLongtermProviderId) {
            // no live nowcasting support for anything but foreca
            return null
        }
        val weatherInterval: WeatherInterval = f.findForecastIntervalForGmt(now) ?: return null

        // intervals longer than half an hour are used only when current weather is at least an hour old
        val intervalDuration = weatherInterval.end - weatherInterval.start
        // Example: with current weather 20 minutes old, a 60-minute interval is rejected but a
        // 30-minute one is returned; once the report is an hour old, any interval length is
        // accepted.
        if (currentAgeMs >= 1L * 60 * 60 * 1000 || intervalDuration <= 30L * 60 * 1000) {
            return weatherInterval
        }
        return null
    }

    /**
     * Moves w1 toward w2 in place; alpha 0 keeps w1 and alpha 1 reaches w2 for the numeric fields.
     */
    private fun interpolateWeather(
        alpha: Float,
        w1: MomentWeather, w2: MomentWeather, tailDurationMinutes: Long
    ) {
        w1.temperature.interpolate(w2.temperature, alpha)
        w1.wind.speed.interpolate(w2.wind.speed, alpha)
        w1.wind.gustsSpeed.interpolate(w2.wind.gustsSpeed, alpha)
        w1.wind.direction.interpolate(w2.wind.direction, alpha)
        w1.pressure.interpolate(w2.pressure, alpha)
        w1.humidity.interpolate(w2.humidity, alpha)

        // for the tail part we mostly need to set cloudsNext. We set visibility too.
        var tailAlpha = ((tailDurationMinutes * alpha).toLong() - (tailDurationMinutes - TAIL_TRANSITION_TIME_MINUTES)) / TAIL_TRANSITION_TIME_MINUTES
        if (tailAlpha > 1) tailAlpha = 1f
        // Before the tail starts, visibility and clouds keep w1's values.
        if (tailAlpha < 0) return
        w1.visibility.interpolate(w2.visibility, tailAlpha)
        val clouds1: YoString = w1.sky.clouds
        val clouds2: YoString = w2.sky.clouds
        // Clouds are strings, so they are not blended; the sky is given a transition phase toward
        // cloudsNext instead.
        if (clouds1.value != clouds2.value) {
            w1.sky.setCloudsTransitionPhase(tailAlpha)
            w1.sky.cloudsNext.setString(clouds2)
        }
    }

    /**
     * Rebuilds live weather first so the blend starts from the current values, then pulls them
     * toward the interval's weather.
     */
    private fun interpolateBetweenCurrentAndForecast(alpha: Float, interval: WeatherInterval, tailDurationMinutes: Long) {
        updateLiveWeather()
        val w2: MomentWeather = interval.weather
        interpolateWeather(alpha, weather, w2, tailDurationMinutes)
    }

    private fun overrideLiveWeatherFromUser() {
        // Captured before any override so the intensity default below depends on the provider's
        // precipitation only.
        val hadRain: Boolean = weather.sky.precipitation.isRain
        val userWeather: MomentWeather = this.userWeather.weather
        val clouds: YoString = userWeather.sky.clouds
        val description: SkyDescription = userWeather.sky.description
        val thunderstorm: Thunderstorm = userWeather.sky.thunderstorm
        if (clouds.isProvided()) {
            weather.sky.clouds.value = clouds.value
            // Resets the phase so a user cloud choice is not mixed with a forecast cloud
            // transition.
            weather.sky.setCloudsTransitionPhase(0f)
            weather.sky.clouds.source = "user"
        }
        if (description.isProvided()) {
            weather.sky.description.setContent(description)
            weather.sky.description.source = "user"
        }
        if (thunderstorm.isProvided()) {
            weather.sky.thunderstorm.setContent(thunderstorm)
            weather.sky.thunderstorm.source = "user"
        }
        val precipitation: Precipitation = userWeather.sky.precipitation
        if (precipitation.isProvided()) {
            weather.sky.precipitation.setContent(precipitation)
            // User precipitation without an intensity gets "regular" only if the provider weather
            // was not already rain.
            if (!hadRain && precipitation.intensity == null) {
                weather.sky.precipitation.intensity = "regular"
            }
            weather.sky.precipitation.source = "user"
        }
    }

    private fun postUserWeather() {
        // An expired user observation is ignored here, so the local copy keeps its previous
        // content until the live tick clears it.
        val userWeather: UserWeather = WeatherManager.userWeather
        if (userWeather.isExpired) {
            return
        }
        // Fills a separate UserWeather with setContent before posting, so the block on the
        // location's thread reads this object rather than the manager's instance.
        val w = UserWeather()
        w.setContent(userWeather)
        momentModel.location.threadController.post {
            if (isDisposed) return@post
            this.userWeather.setContent(w)
            invalidate()
        }
    }

    /**
     * Replaces the whole target with the current report, including its expired flag, provider id
     * and link.
     */
    private fun reflectCurrent() {
        val current: CurrentWeather = momentModel.location.weather.current
        weather.setContent(current.weather)
        weather.setExpired(current.isExpired)
        weather.setSource("current")
        weather.providerId = current.lastResponseProviderId
        weather.link = current.weatherLink
    }

    private fun reflectForecast(gmt: Long, interval: WeatherInterval) {
        val f = momentModel.location.weather.forecast
        val error = f.error
        // A forecast error is set first; setContent below then writes the interval's weather.
        if (error != null) {
            weather.setError(error)
        }
        val iw = interval.weather
        weather.setContent(iw)
        weather.apply()
        weather.setExpired(false)
        var updateTime = interval.updateTime
        // A missing interval update time is reported and replaced by the forecast's long-term
        // update time.
        if (TimeUtils.isUnset(updateTime)) {
            CrashlyticsFacade.reportException(IllegalStateException("updateTime missing"))
            updateTime = f.getLongtermUpdateTime()
        }
        weather.updateTime.value = updateTime
        if (interval.requestId == null) {
            CrashlyticsFacade.reportException(IllegalStateException("requestId missing"))
        }
        weather.setSource(interval.requestId)
        weather.providerId = f.lastResponseLongtermProviderId
        weather.link = f.getWeatherLink()
        // Without a following interval, the weather stays at this interval's values.
        val fi2 = interval.next ?: return
        val i2w = fi2.weather
        val continentStart = interval.start
        val continentEnd = interval.end
        val intervalDuration = continentEnd - continentStart
        val momentOffset: Long = gmt - continentStart
        // Example: an interval from 12:00 to 13:00 and a moment at 12:15 give alpha 0.25 over a
        // 60-minute tail. The tail value (15 - 20) / 40 is negative, so only the numeric fields
        // blend.
        val alpha = momentOffset / intervalDuration.toFloat()
        interpolateWeather(alpha, weather, i2w, intervalDuration / 60_000)
    }

    /**
     * Updates weather from the live nowcasting interval.
     */
    private fun reflectLiveNowcasting(interval: WeatherInterval) {
        // Takes the forecast path with now as the time, then labels the result with the nowcasting
        // provider id instead of the long-term one.
        val weather = momentModel.location.weather
        fillOriginal(weather.current)
        val now: Long = TimeUtils.now()
        val wf = weather.forecast
        reflectForecast(now, interval)
        this.weather.providerId = wf.lastResponseNowcastingProviderId
    }

    private fun updateLiveTimer() {
        val weatherTmp = momentModel.location.weather.current
        val isLive = momentModel.moment.isLive()
        // Computed on the caller's thread; the posted block only adds or removes the tick
        // listener.
        val isEnable = isLive && weatherTmp.lastResponseProviderId == "foreca-nowcasting"
        Platform.getThreadController().post {
            if (isDisposed) return@post
            // it is possible that at the moment controller is disposed but we still will register
            // tick. Thud we check on tick that if controller is disposed we ignore the call.
            val liveTimer = momentModel.location.locationManager.liveTimer
            // Adding or removing only when the state differs keeps the listener registered at most
            // once.
            if (isEnable == liveTimer.onTick.contains(onLiveTick)) {
                // already set up
                return@post
            }
            if (isEnable) {
                liveTimer.onTick.add(onLiveTick)
            } else {
                liveTimer.onTick.remove(onLiveTick)
            }
        }
    }

    /**
     * Updates weather from providers.
     * For the home location keeps provider weather and applies user weather over it.
     */
    private fun updateLiveWeather() {
        // The home branch must run after the provider update, because it snapshots those values
        // before the user override changes them.
        updateLiveWeatherFromProviders()
        if (momentModel.location.isHome) {
            // keep provider weather, because user weather may override it
            var providerWeather = this.providerWeather
            if (providerWeather == null) {
                providerWeather = MomentWeather()
                this.providerWeather = providerWeather
            }
            // Filled from weather on every home update, so getProviderWeather() shows the last
            // provider result without user changes.
            providerWeather.setContent(weather)
            if (!userWeather.isExpired) {
                overrideLiveWeatherFromUser()
            }
        }
    }

    private fun updateLiveWeatherFromForecast() {
        val now: Long = TimeUtils.now()
        val weather = momentModel.location.weather
        val c: CurrentWeather = weather.current
        val interval = weather.forecast.findForecastIntervalForGmt(now)
        // With no interval covering now, the (expired) current report is still shown rather than
        // nothing.
        if (interval == null) {
            reflectCurrent()
            return
        }
        fillOriginal(c)
        reflectForecast(now, interval)
    }

    /**
     * If current weather is expired picks forecast.
     */
    private fun updateLiveWeatherFromProviders() {
        // try nowcasting
        val current: CurrentWeather = momentModel.location.weather.current
        // An expired report always falls back to the forecast path, even when a nowcasting
        // provider sent it.
        if (current.isExpired) {
            updateLiveWeatherFromForecast()
            return
        }
        if ("foreca-nowcasting" == current.lastResponseProviderId) {
            val liveInterval = findLiveNowcastingInterval()
            if (liveInterval != null) {
                reflectLiveNowcasting(liveInterval)
                return
            }
        }
        reflectCurrent()
    }

    private fun updateWeather() {
        // Cleared on every update, so originalWeather holds data only when a live path calls
        // fillOriginal.
        weather.originalWeather.clear()
        if (momentModel.moment.isLive()) {
            updateLiveWeather()
            return
        }
        val weather = momentModel.location.weather
        val gmt: Long = momentModel.moment.gmt
        var now: Long = TimeUtils.now()
        // Hours from now to the moment: negative means past, e.g. 15 minutes ahead gives 0.25.
        val h = (gmt - now).toFloat() / 1000f / 60f / 60f
        // A past moment within half an hour shows the current report; anything older has no
        // weather.
        if (h <= 0) {
            if (Math.abs(h) < 0.5f) {
                reflectCurrent()
            } else {
                this.weather.clear()
            }
            return
        }
        val wf = weather.forecast
        val interval = wf.findForecastIntervalForGmt(gmt)

        // within half an hour from now, interpolate between live weather and forecast
        val availableForecast = Math.abs(h) < 0.5f
        // For 0 < h < 0.5, a missing interval falls back to plain live weather.
        if (availableForecast) {
            if (interval == null) {
                updateLiveWeather()
                return
            }
            val nowcasting = "foreca" == wf.lastResponseLongtermProviderId
            val liveTime = (now + 0f * 3600000L).toLong() // gmt to start interpolation from
            var expirationTime = (now + 0.5f * 3600000L).toLong() // gmt where interpolation reaches forecast
            if (nowcasting) {
                if (h > 0.5f) {
                    reflectForecast(gmt, interval)
                    return
                }
                // interpolate live nowcasting and forecast over the next 30 minutes
                expirationTime = (now + 30 * 60 * 1000f).toLong()
            } else {
                if (h < 0f) {
                    updateLiveWeather()
                    return
                }
                // interpolate from the live time
                now = liveTime
            }
            // Both branches reach a 30-minute span. Example: a moment 15 minutes ahead gives alpha
            // 15 / 30 = 0.5 and a 30-minute tail, so tailAlpha is (15 + 10) / 40.
            val timeToDoLerp = expirationTime - now
            interpolateBetweenCurrentAndForecast((gmt - now).toFloat() / timeToDoLerp, interval, (timeToDoLerp / 60000.0).toLong())
            return
        }
        var nextForecastInterval: WeatherInterval? = null
        if (!wf.forecastIntervals.isEmpty()) {
            nextForecastInterval = wf.forecastIntervals[0]
        }
        // A moment before the first forecast interval starts is shown with live weather instead of
        // being cleared.
        val noForecastButExpected = interval == null && nextForecastInterval != null && gmt < nextForecastInterval.start
        if (noForecastButExpected) {
            updateLiveWeather()
            return
        }
        val haveForecast: Boolean = wf.have()
        if (!haveForecast) {
            this.weather.clear()
            return
        }
        if (interval == null) {
            this.weather.clear()
            return
        }
        reflectForecast(gmt, interval)
    }

    /**
     * Order matters: the tick listener is synced first, then the weather is computed, debug values
     * are laid on top, and weather.apply() runs last over the result.
     */
    private fun validate() {
        updateLiveTimer()
        updateWeather()
        debugOverrideWeather()
        weather.apply()
    }

    /**
     * Validates human presentation weather if needed.
     */
    fun apply() {
        if (isValid) return
        validate()
        isValid = true
    }

    /**
     * Must be called to dispose listeners.
     */
    fun dispose() {
        isDisposed = true
        // Detaches the location, moment and weather manager listeners the same way a normal
        // disable does.
        setEnabled(false)
        val debugWeather = _debugWeather
        if (debugWeather != null) {
            debugWeather.onChange.remove(onDebugWeatherChange)
            _debugWeather = null
        }
        Platform.getThreadController().post {
            // Throws if the location manager has no live timer when the block runs.
            val liveTimer = momentModel.location.locationManager.liveTimer
                ?: throw IllegalStateException("LocationManager.start() wasn't called")
            if (liveTimer.onTick.contains(onLiveTick)) liveTimer.onTick.remove(onLiveTick)
        }
        lastLiveNowcastingInterval = null
    }

    /**
     * Creates an empty debug weather on first call and listens to it, so edits through the
     * returned object trigger a recompute.
     */
    fun getDebugWeather(): MomentWeather? {
        if (_debugWeather == null) {
            _debugWeather = MomentWeather()
            _debugWeather!!.onChange.add(onDebugWeatherChange)
        }
        return _debugWeather
    }

    fun getLimitedDaysCount(): Int {
        return limitedDaysCount
    }

    /**
     * Besides dropping the cached result, marks the weather part of the model's delta so observers
     * learn it changed.
     */
    fun invalidate() {
        if (isDisposed) {
            CrashlyticsFacade.reportException(IllegalStateException("MomentWeatherController already disposed"))
            return
        }
        isValid = false
        momentModel.requestDelta().weather = true
    }

    fun isEnabled(): Boolean {
        return isEnabled
    }
    /**
     * Override weather.
     */
    fun setDebugWeather(weather: MomentWeather?) {
        // The old debug weather loses the listener before it is replaced, so its later edits no
        // longer trigger recomputes.
        _debugWeather?.onChange?.remove(onDebugWeatherChange)
        _debugWeather = weather
        if (weather != null) {
            // The listener is added to the new debug weather; a replaced one loses its listener.
            val onChange: MotionSignal<Any?>? = weather.onChange
            onChange?.add(onDebugWeatherChange)
        }
        invalidate()
    }

    fun setEnabled(value: Boolean) {
        if (isEnabled == value) return
        isEnabled = value
        // Weather manager registration happens on the platform thread; a removal still runs after
        // disposal, but an addition is skipped.
        Platform.getThreadController().post {
            if (!value) {
                WeatherManager.onChange.remove(onWeatherManagerChange)
                return@post
            }
            if (isDisposed) return@post
            WeatherManager.onChange.add(onWeatherManagerChange)
            postUserWeather()
        }
        if (!value) {
            // Location and moment listeners change on the calling thread, unlike the weather
            // manager listener above.
            momentModel.location.onChange.removeCallback(onLocationChange)
            momentModel.moment.onChange.remove(onMomentChange)
            return
        }
        momentModel.location.onChange.addCallback(onLocationChange)
        momentModel.moment.onChange.add(onMomentChange)
        invalidate()
    }

    fun setLimitedDaysCount(value: Int) {
        if (limitedDaysCount == value) return
        limitedDaysCount = value
        // Invalidation runs on the location's thread rather than the caller's.
        momentModel.location.threadController.post { invalidate() }
    }

    companion object {
        /**
         * When nowcasting 15 min age, weather will be considered as expired and forecast will be used.
         */
        private const val NOWCASTING_EXPIRATION_AGE_MS = 15 * 60L * 1000

        /**
         * When weather interpolation goes live, we need to smerge next interval nowcasting with
         * interpolated value to prevent cloud value jumps.
         * This constant defines in minutes how long last tail should be kept of for this.
         */
        private const val TAIL_TRANSITION_TIME_MINUTES = 40f
    }

    init {
        // The listeners are built here because they call the controller's methods and read its
        // state.
        onDebugWeatherChange = object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                // A debug edit only invalidates, on the location's thread; the next apply()
                // recomputes.
                momentModel.location.threadController.post { invalidate() }
            }
        }
        onLocationChange = { _: Event -> invalidate() }
        onMomentChange = object : ObjectEventListener<Moment> {
            override fun onEvent(value: Moment) {
                if (isDisposed) {
                    CrashlyticsFacade.reportException(IllegalStateException("MomentWeatherController already disposed"))
                    return
                }
                // A moment change marks both the moment and, through invalidate, the weather in
                // the model's delta.
                momentModel.requestDelta().moment = true
                invalidate()
            }
        }
        onLiveTick = object : ObjectEventListener<GuideTimer> {
            override fun onEvent(value: GuideTimer) {
                momentModel.location.threadController.post {
                    if (isDisposed) return@post
                    val weatherTmp = momentModel.location.weather.current
                    val isLiveforecastingSupported = momentModel.moment.isLive()
                            && weatherTmp.lastResponseProviderId == "foreca-nowcasting"
                    // Ticks do nothing unless the moment is live and the current report comes from
                    // the nowcasting provider.
                    if (!isLiveforecastingSupported) {
                        // no live nowcasting support.
                        return@post
                    }
                    val liveInterval = findLiveNowcastingInterval()
                    // A nowcasting interval is written straight into weather on the tick, without
                    // waiting for apply().
                    if (lastLiveNowcastingInterval != liveInterval && liveInterval != null) {
                        reflectLiveNowcasting(liveInterval)
                    }
                    // An observed user report that has expired is cleared, and the weather is
                    // rebuilt at once through invalidate() and apply().
                    if (!TimeUtils.isUnset(userWeather.gmtObserved)
                        && userWeather.isExpired
                    ) {
                        userWeather.clear()
                        invalidate()
                        apply()
                    }
                    // Unexpired user weather is reapplied after the tick so nowcasting values do
                    // not replace the user's choices.
                    if (momentModel.location.isHome
                        && !userWeather.isExpired
                    ) {
                        overrideLiveWeatherFromUser()
                    }
                }
            }
        }
    }
}
