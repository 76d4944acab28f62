/*
 * When started, puts the body at (startX, startY) on the panel, then moves it each ticker tick
 * along the straight line to the end point by elapsed time over DURATION_MS. Ticker and body must
 * be set before start, or checkNotNull throws; stop and cancel both unsubscribe and remove the
 * body.
 */
package app.scene.decor

import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import script.Script
import time.Ticker

/**
 * Moves a cat's shadow [setBody] across the [panel] from (startX, startY) to (endX, endY) in
 * [DURATION_MS], then finishes.
 */
class CatShadowActor(private val panel: DisplayContainer) : Script() {
    var ticker: Ticker? = null
    var startX = 0f
    var endX = 0f
    var startY = 0f
    var endY = 0f
    private var body: DisplayObject? = null
    private var elapsed = 0L

    private val tickListener: (Long) -> Unit = {
        if (isRunning) {
            elapsed += checkNotNull(ticker).deltaMs
            // Clamped so the last tick lands exactly on the end point and meets t == 1; for
            // example, 1000 ms in, t is 0.25, and x going from 0 to 200 is 50.
            val t = minOf(1f, elapsed.toFloat() / DURATION_MS)
            val body = checkNotNull(body)
            body.x = startX + (endX - startX) * t
            body.y = startY + (endY - startY) * t
            if (t == 1f) finish()
        }
    }

    fun setBody(value: DisplayObject) {
        body = value
    }

    override fun onStart() {
        elapsed = 0L
        val body = checkNotNull(body)
        body.x = startX
        body.y = startY
        panel.addChild(body)
        checkNotNull(ticker).onTick.add(tickListener)
    }

    override fun onStop() {
        release()
    }

    override fun onCancel() {
        release()
    }

    private fun release() {
        ticker?.onTick?.remove(tickListener)
        body?.let { panel.removeChild(it) }
    }

    companion object {
        private const val DURATION_MS = 4000L

        private val soundNames = arrayOf("cat_meow-01", "cat_meow-02")

        fun getSoundNames(): Array<String> = soundNames
    }
}
