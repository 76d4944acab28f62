package particles

import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.Sprite2
import rs.lib.mp.pixi.TextureRegion

/**
 * A plume of smoke puffs drawn from [frames]. While emitting, a puff leaves the origin every
 * [EMIT_MS], rises, drifts with the wind, grows and fades out; colder air keeps the puffs longer.
 * Puffs move only while [play] is on; with [autoPlay], playing also starts or stops the emission.
 */
class SmokeSprite(private val frames: Array<TextureRegion>) : DisplayContainer() {
    var autoPlay = true

    var play = false
        set(value) {
            field = value
            if (autoPlay) emitting = value
        }

    private val puffs = ArrayList<Puff>()
    private var emitting = false
    private var windSpeed = 0f
    private var lifeMs = 4000f
    private var sinceEmit = 0f
    private var emitted = 0
    private var lastTime = -1L

    @JvmName("assignPlay")
    fun setPlay(value: Boolean) {
        play = value
    }

    /** Whether the plume is up: emitting, or paused with its puffs in the air. */
    fun isEmitting(): Boolean = emitting || puffs.isNotEmpty()

    fun isActive(): Boolean = emitting

    fun start() {
        emitting = true
    }

    /** Ends the emission and takes the puffs away. */
    fun stop() {
        emitting = false
        clear()
    }

    /**
     * Puffs last 4 s at 10 degrees, longer in colder air (2 to 8 s).
     */
    fun setTemperature(value: Float) {
        lifeMs = (4000f + (10f - value) * 150f).coerceIn(2000f, 8000f)
    }

    fun getWindSpeed(): Float = windSpeed

    /** Wind across the view, m/s, positive to the right. */
    fun setWindSpeed(value: Float) {
        windSpeed = value
    }

    fun clear() {
        puffs.forEach { removeChild(it.sprite) }
        puffs.clear()
        sinceEmit = 0f
    }

    /** Fills the plume as if it had been emitting for a whole puff life. */
    fun prewarm() {
        val wasEmitting = emitting
        emitting = true
        repeat((lifeMs / STEP_MS).toInt()) { step(STEP_MS) }
        emitting = wasEmitting
    }

    override fun updateColorTransform() {
        puffs.forEach { it.sprite.colorTransform = colorTransform }
    }

    override fun frameUpdate(time: Long) {
        super.frameUpdate(time)
        if (play && lastTime >= 0) step((time - lastTime).toFloat())
        lastTime = time
    }

    private fun step(dt: Float) {
        val it = puffs.iterator()
        while (it.hasNext()) {
            val puff = it.next()
            puff.age += dt
            val f = puff.age / lifeMs
            if (f >= 1f) {
                removeChild(puff.sprite)
                it.remove()
                continue
            }
            val s = puff.sprite
            s.y -= RISE * dt / 1000f
            s.x += windSpeed * DRIFT * f * dt / 1000f
            s.scaleX = 0.4f + f
            s.scaleY = 0.4f + f
            s.alpha = 1f - f
        }
        if (!emitting) return
        sinceEmit += dt
        while (sinceEmit >= EMIT_MS) {
            sinceEmit -= EMIT_MS
            val sprite = Sprite2(frames[emitted++ % frames.size])
            sprite.pivotX = sprite.width / 2f
            sprite.pivotY = sprite.height / 2f
            sprite.colorTransform = colorTransform
            addChild(sprite)
            puffs.add(Puff(sprite))
        }
    }

    private class Puff(val sprite: Sprite2) {
        var age = 0f
    }

    companion object {
        const val EMIT_MS = 400f
        private const val STEP_MS = 100f
        private const val RISE = 20f
        private const val DRIFT = 6f
    }
}
