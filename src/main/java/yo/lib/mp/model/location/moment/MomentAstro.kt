package yo.lib.mp.model.location.moment

import app.time.GuideTimer
import astro.SunMoonStateComputer
import astro.SunMoonStateComputer.SunMoonState
import astro.SunMoonStateComputer.SunState
import rs.lib.mp.event.ObjectEventListener

/**
 * The sun and the moon over the model's location at its moment, computed on [apply]. Until the
 * location has its info the sun stands on the horizon and the moon below it.
 */
class MomentAstro(private val momentModel: MomentModel) {
    private val computer = SunMoonStateComputer()

    var isEnabled = false

    var sunMoonState = SunMoonState(SunState(0.0, 0.0), SunState(-90.0, 0.0), 0.0, 0.0, 0.0)
        private set

    val isNight: Boolean get() = sunMoonState.sun.elevation < 0

    private var isLiveTracking = false

    /**
     * A live moment moves on with the clock, so each tick of the live timer asks for a new state.
     */
    private val onLiveTick = ObjectEventListener<GuideTimer> {
        momentModel.location.threadController.post {
            if (isEnabled && momentModel.moment.isLive()) momentModel.requestDelta().moment = true
        }
    }

    @JvmName("requireSunMoonState")
    fun getSunMoonState(): SunMoonState = sunMoonState

    fun apply() {
        if (!isEnabled) return
        val info = momentModel.location.info ?: return
        computer.setTimeGmt(momentModel.moment.gmt)
        sunMoonState = computer.computeSunMoonState(info.earthPosition)
    }

    fun setLiveTracking(value: Boolean) {
        if (isLiveTracking == value) return
        isLiveTracking = value
        val onTick = momentModel.location.locationManager.liveTimer.onTick
        if (value) onTick.add(onLiveTick) else onTick.remove(onLiveTick)
    }

    fun dispose() {
        setLiveTracking(false)
    }
}
