/*
 * Raises a flag sprite on each ticker tick. start puts the sprite at the pole's base, scaledZ, and
 * the frame listener then moves it upward at a speed scaled by stageScale. When it reaches
 * scaledAnchorY it is clamped there and the listener unsubscribes. The host must have a flagSprite
 * when start runs and on every tick.
 */
package app.flag

import rs.lib.mp.event.ObjectEventListener

internal class FlagAnimator(private val host: FlagView) {
    private var currentY = 0f
    private var running = false

    /**
     * Handles update events
     */
    private val frameListener = object : ObjectEventListener<Long> {
        override fun onEvent(value: Long) {
            val timer = host.context.stage.ticker
            val dt = timer.delta
            val flagSprite = host.flagSprite ?: throw IllegalStateException("Required value was null.")
            val s = dt / 1000 * flagAnimationSpeed * host.stageScale
            currentY -= s
            var stop = false
            // Example: with scaledZ 450 and scaledAnchorY 150, the sprite climbs from 450 and
            // stops exactly at 150.
            if (currentY < host.scaledAnchorY) {
                currentY = host.scaledAnchorY.toFloat()
                stop = true
            }
            flagSprite.y = currentY
            if (stop) stop()
        }
    }

    private fun stop() {
        running = false
        host.context.stage.ticker.onTick.remove(frameListener)
    }

    /**
     * Only acts while running, so it does nothing when the flag has already reached the top.
     */
    fun stopIfRunning() {
        if (running) {
            stop()
        }
    }

    fun start() {
        running = true
        currentY = host.scaledZ.toFloat()
        val flagSprite = host.flagSprite ?: throw IllegalStateException("Required value was null.")
        flagSprite.y = host.scaledZ.toFloat()
        host.context.stage.ticker.onTick.add(frameListener)
    }

    companion object {
        private const val flagAnimationSpeed = 50f
    }
}
