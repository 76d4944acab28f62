package water

import gl.RenderTarget
import geom.Vector2
import rs.lib.mp.pixi.Drawable2
import rs.lib.mp.pixi.MpPixiRenderer
import kotlin.random.Random

/**
 * Rings spreading on the water, from rain drops or the user's touches (positions 0..1 of the
 * view), fading by the damping each frame. The water shader samples their heights from [texture].
 */
class RippleSimulation {
    enum class Kind { RAIN, TOUCH }

    private class Ring(var height: Float)

    private val rings = ArrayList<Ring>()
    private val touches = HashMap<Int, Vector2>()
    private var nextTouch = 0
    private var rain = -100f
    private var damping = 1f
    private var strength = 1f
    private var radius = 1f
    private var touchable = false
    private var kind = Kind.RAIN
    private var listener: (() -> Unit)? = null
    private val lastPosition = Vector2()

    lateinit var texture: RenderTarget
        private set

    fun init(renderer: MpPixiRenderer, fbo: RenderTarget, size: Int, touchable: Boolean, kind: Kind) {
        texture = fbo
        this.touchable = touchable
        this.kind = kind
    }

    fun setDamping(value: Float) {
        damping = value
    }

    fun setStrength(value: Float) {
        strength = value
    }

    fun setRadius(value: Float) {
        radius = value
    }

    /**
     * Told when new rings start.
     */
    fun setListener(value: () -> Unit) {
        listener = value
    }

    /**
     * Redraws [layer] when a ring starts.
     */
    fun createListener(layer: Drawable2): () -> Unit = { layer.renderer.requestRender() }

    /**
     * Drops per second over the view; below 0 no rain falls.
     */
    fun rainLevel(value: Float) {
        rain = value
    }

    fun allocateTouch(): Int = nextTouch++

    fun releaseTouch(index: Int) {
        touches.remove(index)
    }

    fun addTouch(layer: Drawable2, position: Vector2, index: Int) {
        if (!touchable) return
        val last = touches[index]
        // A finger resting in place makes no new rings.
        if (last != null && last == position) return
        touches[index] = Vector2(position)
        lastPosition.set(position)
        start()
    }

    /**
     * The latest touch
     */
    fun position(): Vector2 = lastPosition

    /**
     * The height of the strongest ring
     */
    fun level(): Float = rings.maxOfOrNull { it.height } ?: 0f

    fun update(dt: Float, time: Float, update: Boolean) {
        if (!update || dt == 0f) return
        rings.forEach { it.height *= damping }
        rings.removeAll { it.height < 0.001f }
        if (kind == Kind.RAIN && rain > 0f && Random.nextFloat() < rain * dt * 60f) {
            start()
        }
    }

    fun clear() {
        rings.clear()
        touches.clear()
    }

    private fun start() {
        rings.add(Ring(strength * radius))
        listener?.invoke()
    }
}
