/*
 * Schedules and plays bird calls for one bird. reset picks a delay range by bird type and starts a
 * countdown. update runs the countdown down, and playSound plays a sound set by height and screen
 * position, then restarts it. timeLeft stays NaN until reset runs, so update does nothing before
 * that.
 */
package app.bird

import core.DebugFlags
import core.FloatRange
import util.RandomUtils
import util.WeightedPicker

class BirdSoundController(private val bird: Bird) {
    private var timeLeft = Float.NaN
    private var delayRange: FloatRange = longDelay

    private fun playSound() {
        // Any bird type other than seagull always plays the same crow sound.
        val sound = if (bird.type == "seagull") sounds.pick() else "crow-01"
        val sprite = bird.sprite()
        val pos = bird.position()
        val view = bird.view()
        val fh = sprite.flyHeight
        // Volume rises with height: z=0 gives 0.2*0.3=0.06, and z=flyHeight gives 1.0*0.3=0.3.
        var vol = (pos.z - 0f) * 0.8f / (fh - 0) + 0.2f
        vol *= 0.3f
        val stageWidth = sprite.width
        // map pan to [-1, 1] range
        val pan = view.x / stageWidth * 2f - 1f
        sprite.getSoundTask()?.play("core/$sound", vol, pan, 0)
        resetTimer()
    }

    private fun resetTimer() {
        // toLong drops the fraction, so a draw of 1234.7 becomes 1234.
        timeLeft = RandomUtils.randomInRange(delayRange).toLong().toFloat()
    }

    fun dispose() {

    }

    fun reset() {
        delayRange = if (bird.type == "seagull") shortDelay else longDelay
        resetTimer()
    }

    fun update(deltaTime: Long) {
        if (!java.lang.Float.isNaN(timeLeft)) {
            // A DebugFlags.timeScale of 2 makes the countdown run at half speed.
            timeLeft -= (deltaTime / DebugFlags.timeScale)
            if (timeLeft <= 0) {
                playSound()
            }
        }
    }

    companion object {
        private val sounds: WeightedPicker<String> = WeightedPicker(
            arrayOf(
                Pair(1f, "seagull1.ogg"),
                Pair(1f, "seagull2.ogg"),
                Pair(6f, "seagull3.ogg"),
                Pair(1f, "seagull4.ogg"),
                Pair(6f, "seagull5.ogg"),
                Pair(6f, "seagull6.ogg"),
                Pair(1f, "seagull7.ogg"),
                Pair(1f, "seagull8.ogg")
            )
        )

        private val longDelay: FloatRange = FloatRange(0f, 2 * 60 * 1000f)
        private val shortDelay: FloatRange = FloatRange(0f, 0.8f * 60 * 1000f)
    }
}
