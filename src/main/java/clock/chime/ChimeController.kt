/*
 * Plays clock chimes as the landscape moment's local time crosses minute boundaries. A GuideTimer
 * runs only while the moment is live and chiming is enabled. On each tick, checkChimes turns local
 * time into whole minutes and, after an advance of exactly one minute, plays an hour, half-hour or
 * quarter-hour chime. Hour chimes go to a ChimeMelody, which reads timeModel for timing and calls
 * back into playSoundEffect. dispose() cancels any melody and detaches both listeners.
 */
package clock.chime

import app.tasks.SoundFactory
import app.tasks.SoundManager
import landscapecontext.LandscapeContext
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.time.Moment
import app.time.GuideTimer
import time.Ticker
import time.TimeUtils

class ChimeController(soundManager: SoundManager, context: LandscapeContext) {
    private var melody: ChimeMelody? = null
    private var enabled = false
    /**
     * Master volume, multiplied into every effect played through playSoundEffect.
     */
    var volume = 1f
    val timeModel: Ticker = context.renderer.ticker
    private val moment: Moment = context.moment
    private val sound: SoundManager = SoundFactory.create(soundManager)
    /**
     * Last whole-minute count seen. -1 means none yet, so the first check only records the time.
     */
    private var lastHour: Long = -1
    private val hourTimer = GuideTimer(1000)
    private val momentListener = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            updateTimerState()
        }
    }
    private val timerListener = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            checkChimes()
        }
    }

    init {
        // A change to the moment can switch it between live and not live, so the timer state is
        // re-evaluated on each change.
        moment.onChange.add(momentListener)
        updateTimerState()
    }

    private fun playHalfHourChime() {
        playSoundEffect("chimes_half_hour")
    }

    private fun playQuarterHourChime() {
        playSoundEffect("chimes_quarter_hour")
    }

    private fun checkChimes() {
        val currentTime: Long = TimeUtils.toMinutes(moment.localTime)
        // Backward jumps, or jumps of more than one minute, only update lastHour and play nothing.
        if (lastHour != currentTime) {
            // Chime only when the clock has advanced by exactly one minute
            if (lastHour != -1L && currentTime - lastHour == 1L) {
                val minutes = (currentTime % 60).toInt()
                // Example: currentTime 1260 gives minutes 0 and hours 21, so playHourChime(21)
                // runs. 1290 gives minutes 30 and a half-hour chime.
                val hours = (currentTime / 60F % 24).toInt()
                when {
                    minutes % 60 == 0 -> playHourChime(hours)
                    minutes == 30 -> playHalfHourChime()
                    minutes == 15 || minutes == 45 -> playQuarterHourChime()
                }
            }
            lastHour = currentTime
        }
    }

    private fun updateTimerState() {
        val timerOn = moment.isLive() && enabled
        // This early return keeps timerListener from being added twice, and from being removed
        // when it was never added.
        if (hourTimer.isRunning() == timerOn) {
            return
        }

        hourTimer.setRunning(timerOn)
        if (timerOn) {
            hourTimer.onTick.add(timerListener)
            // The immediate check syncs lastHour to the current minute. It chimes only if the
            // stored minute is exactly one behind.
            checkChimes()
        } else hourTimer.onTick.remove(timerListener)
    }

    fun dispose() {
        melody?.cancel()
        melody = null
        sound.dispose()
        if (hourTimer.isRunning()) {
            hourTimer.setRunning(false)
            hourTimer.onTick.remove(timerListener)
        }
        moment.onChange.remove(momentListener)
    }

    fun playCuckoo() {
        playSoundEffect("cuckoo_chime")
    }

    fun playHourChime(hour: Int) {
        // Any melody still playing is cancelled, so only one hour chime runs at a time.
        melody?.cancel()
        melody = ChimeMelody(this).also {
            // Converts to a 12-hour strike count. Hour 0 gives 12, 13 gives 1, 20 gives 8.
            var count = hour % 12
            if (count == 0) count = 12
            it.hourCount = count
            it.melodyName = null
            // Only at hours 12 and 20 does a melody of length 2000, in timeModel delta units, come
            // before the strikes.
            if (hour == 12 || hour == 20) {
                it.melodyName = "chimes_melody"
                it.melodyDuration = 2000F
            }

            it.start()
            // isPlay is set after start(), so the melody follows the controller's current enabled
            // state.
            it.isPlay = enabled
        }
    }

    fun setEnabled(enabled: Boolean) {
        // Repeated calls with the same value change nothing.
        if (this.enabled == enabled) {
            return
        }
        this.enabled = enabled
        updateTimerState()
        // Pausing the sound manager silences playing effects, while the melody's own state follows
        // isPlay.
        sound.setPaused(!enabled)
        melody?.isPlay = this.enabled
    }

    fun playSoundEffect(name: String, volume: Float = 1f) {
        // Example: volume 0.5 with this.volume 0.8 plays at 0.4. Names get the "core/" prefix.
        val effectivVolume = volume * 1F * this.volume
        sound.play("core/" + name, effectivVolume, 0.0f, 0)
    }
}
