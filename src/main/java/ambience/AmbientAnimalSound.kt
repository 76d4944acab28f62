/*
 * Plays a self-repeating chain of distant farm animal sounds. update picks a base interval from
 * wind speed and, when it changes, drops the pending event and calls scheduleSound. scheduleSound
 * chooses a sound, a volume and a random delay, then queues a ScheduledSound on the shared timer
 * queue. When that event fires it plays the sound and calls scheduleSound again, and currentSound
 * tracks the pending event.
 */
package ambience

import app.time.TimedEvent
import kotlin.random.Random
import util.RandomUtils
import random.WeightedChoice
import util.NameHashes
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.SoundPart

class AmbientAnimalSound(soundContext: SoundContext) : SoundPart(soundContext) {
    /**
     * True when the last pick was a hen that won a coin flip; the next sound is then a hen again,
     * queued after less than one second.
     */
    private var wasHenLast = false
    private var currentSound: TimedEvent? = null
    /**
     * Base delay in seconds; NaN until the first update, so the first change check in update
     * always passes.
     */
    private var intervalSeconds = Float.NaN

    private fun scheduleSound() {
        val random = Random.Default
        // Gives a volume in the range 0.4 up to, but not including, 1.0.
        val volumeScale = 0.4f + 0.6f * random.nextFloat()
        var virtualVolume = 1f * volumeScale

        val windSpeed = soundContext.windSpeed
        var roosterVolume = 0f
        // Rooster weight is 2 only on a morning with wind between 0 and 5 exclusive, otherwise 0.2
        // with any wind and 0 without; with wind 0, only moo keeps a nonzero weight (0.2).
        if (soundContext.isMorning && windSpeed > 0f && windSpeed < 5f) {
            roosterVolume = 2f
        } else {
            roosterVolume = if (windSpeed <= 0) 0f else 0.2f
        }
        val goatVolume = if (windSpeed > 0) 0.1f else 0f
        // Remembers whether the hen sound was picked, so the next one may follow quickly
        var isHen = false
        val pickHen = {
            isHen = true
            pickHenSound()
        }
        val henChoice = WeightedChoice(if (windSpeed > 0) 0.5f else 0f, pickHen)
        val mooChoice = WeightedChoice(0.2f) { pickMooFarSound() }
        val roosterChoice = WeightedChoice(roosterVolume) { pickRoosterFarSound() }
        val goatChoice = WeightedChoice(goatVolume) { pickGoatFarSound() }
        val soundName =
            if (wasHenLast) {
                pickHen()
            } else {
                RandomUtils.pickWeighted(
                    listOf(
                        henChoice,
                        mooChoice,
                        roosterChoice,
                        goatChoice,
                    ),
                ) as String
            }
        // After a hen there is a one-in-two chance of another hen soon after, so hens can come in
        // short runs.
        val wasHenLast = isHen && random.nextFloat() < 0.5f
        this.wasHenLast = wasHenLast
        var delaySeconds = intervalSeconds
        if (wasHenLast) {
            delaySeconds = 1f
        }
        // Delay in ms, random below delaySeconds * 1000: under 20000 with the 20 s interval, under
        // 1000 after a hen.
        val interval = delaySeconds * 1000 * random.nextFloat()
        val sound = ScheduledSound(interval.toLong(), soundName, virtualVolume)
        soundContext.requireTimerQueue().add(sound)
        currentSound = sound
    }

    private inner class ScheduledSound(
        timeout: Long,
        private val soundName: String,
        private val interval: Float,
    ) : TimedEvent(timeout) {
        override fun run(cancelled: Boolean) {
            // Cleared first so update does not try to remove an event that has already fired.
            currentSound = null
            if (cancelled) return

            val pan = RandomUtils.randomFloat(-1f, 1f)
            // The volume chosen in scheduleSound arrives here as interval.
            pool.play("core/$soundName", interval, pan, 0)
            scheduleSound()
        }
    }

    fun update() {
        val newIntervalSeconds =
            when {
                soundContext.windSpeed < 0f -> 200f
                else -> 20f
            }
        if (intervalSeconds == newIntervalSeconds) return
        intervalSeconds = newIntervalSeconds

        val currSound = currentSound
        if (currSound != null) {
            soundContext.requireTimerQueue().remove(currSound)
        }

        if (!intervalSeconds.isNaN()) {
            scheduleSound()
        }
    }

    companion object {
        private fun pickHenSound(): String {
            val number = RandomUtils.randomInt(1, 4)
            return "hen-" + NameHashes.formatIndex(number)
        }

        private fun pickMooFarSound(): String {
            val number = RandomUtils.randomInt(1, 3)
            return "moo_far-" + NameHashes.formatIndex(number)
        }

        private fun pickRoosterFarSound(): String {
            val number = RandomUtils.randomInt(1, 3)
            return "rooster_far-" + NameHashes.formatIndex(number)
        }

        private fun pickGoatFarSound(): String {
            return "goat_far"
        }
    }
}
