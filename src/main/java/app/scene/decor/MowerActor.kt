package app.scene.decor

import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import script.Script
import time.Ticker

/**
 * Carries a profile figure [setBody] across the [panel] at [getSpeed] px a second: from startX to
 * endX, or back from endX when the speed is negative. It finishes past the far end.
 */
class MowerActor(private val panel: DisplayContainer) : Script() {
    private var ticker: Ticker? = null
    private var body: DisplayObject? = null
    private var speed = 0f
    private var startX = 0f
    private var endX = 0f

    private val tickListener: (Long) -> Unit = {
        if (isRunning) {
            val body = checkNotNull(body)
            body.x += speed * checkNotNull(ticker).deltaMs / 1000f
            if (body.x < startX || body.x > endX) finish()
        }
    }

    fun setTicker(value: Ticker) {
        ticker = value
    }

    fun setBody(value: DisplayObject) {
        body = value
    }

    fun getSpeed(): Float = speed

    fun setSpeed(value: Float) {
        speed = value
    }

    fun setStartX(value: Float) {
        startX = value
    }

    fun setEndX(value: Float) {
        endX = value
    }

    override fun onStart() {
        val body = checkNotNull(body)
        body.x = if (speed < 0) endX else startX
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
}
