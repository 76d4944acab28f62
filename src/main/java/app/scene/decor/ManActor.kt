package app.scene.decor

import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import script.Script
import time.Ticker

/**
 * Walks a front-facing man or woman [setBody] along the panel's ground line from startX to endX,
 * at [getSpeed] px a second, then finishes. The figure is drawn at [scale], mirrored if asked.
 */
class ManActor(private val panel: DisplayContainer) : Script() {
    var ticker: Ticker? = null
    var scale = 1f
    private var body: DisplayObject? = null
    private var gender = 1
    private var mirrored = false
    private var speed = 0f
    private var startX = 0f
    private var endX = 0f
    private var groundY = 0f

    private val tickListener: (Long) -> Unit = {
        if (isRunning) {
            val body = checkNotNull(body)
            body.x += speed * checkNotNull(ticker).deltaMs / 1000f
            if (body.x < startX || body.x > endX) finish()
        }
    }

    /**
     * 1 for a man, 2 for a woman.
     */
    fun setGender(value: Int) {
        gender = value
    }

    fun setMirrored(value: Boolean) {
        mirrored = value
    }

    fun setBody(value: DisplayObject) {
        body = value
    }

    fun setStartX(value: Float) {
        startX = value
    }

    fun setEndX(value: Float) {
        endX = value
    }

    fun setGroundY(value: Float) {
        groundY = value
    }

    fun getSpeed(): Float = speed

    fun setSpeed(value: Float) {
        speed = value
    }

    /**
     * A walk of 40 px a second at scale 1.
     */
    fun getWalkSpeed(): Float = 40f * scale

    fun getSoundNames(): Array<String>? = if (gender == 2) womanSoundNames else manSoundNames

    override fun onStart() {
        val body = checkNotNull(body)
        body.scaleX = if (mirrored) -scale else scale
        body.scaleY = scale
        body.x = if (speed < 0) endX else startX
        body.y = groundY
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
        private val manSoundNames = arrayOf("man_cough-01", "man_cough-02")
        private val womanSoundNames = arrayOf("woman_cough-01", "woman_cough-02")
    }
}
