package yo.lib.mp.gl.sound

import app.tasks.SoundManager
import app.time.TimerQueue
import audio.SoundMixer
import landscapecontext.LandscapeContext
import time.TimeUtils

/**
 * What a landscape's ambient sounds play through and follow: the sound manager, the wind and the
 * local time of the landscape's moment, and the timer queue that schedules single sounds.
 */
class SoundContext(val soundManager: SoundManager, val landscapeContext: LandscapeContext) {
    var timerQueue: TimerQueue? = null

    /**
     * Wind across the view, m/s, see [LandscapeContext.getWindSpeed].
     */
    val windSpeed: Float
        get() = landscapeContext.getWindSpeed()

    /**
     * Local time from 5 to 10 o'clock.
     */
    val isMorning: Boolean
        get() {
            val hour = (landscapeContext.moment.localTime - TimeUtils.startOfDay(landscapeContext.moment.localTime)) / TimeUtils.HOUR_MS
            return hour in 5..9
        }

    fun requireTimerQueue(): TimerQueue = checkNotNull(timerQueue)

    /** Brings the scheduled sounds up to the landscape's moment. */
    fun update() {
        timerQueue?.refresh()
    }

    private var isPaused = false

    /** Pauses or resumes every sound of the landscape. */
    fun setPlay(play: Boolean) {
        isPaused = !play
        soundManager.setPaused(!play)
    }

    /** Stops the scheduled sounds and disposes the context's own. */
    fun dispose() {
        timerQueue?.stop()
        sounds.forEach { if (it.owner === this) it.dispose() }
        // The sound manager is the window's: a landscape that leaves paused lifts its pause.
        if (isPaused) soundManager.setPaused(false)
    }

    var mixer: SoundMixer? = null

    private val sounds = ArrayList<app.tasks.Sound>()

    /** A sound muted and unmuted with the context. */
    fun addSound(sound: app.tasks.Sound) {
        sounds.add(sound)
        sound.owner = this
        sound.setMuted(muted)
    }

    private var muted = false

    /** Mutes the context's sounds and holds the scheduled ones while muted. */
    fun setMuted(value: Boolean) {
        muted = value
        timerQueue?.setActive(!value)
        sounds.forEach { it.setMuted(value) }
    }
}
