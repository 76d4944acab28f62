package landscape

import landscape3.LandscapeView
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * An actor that runs across the landscape on its own: it waits (state 1) until started, then runs
 * (state 0) at its cruise speed, in view pixels per millisecond, and leaves past the view's edges.
 */
open class LandscapeItem(landscapeView: LandscapeView, dob: DisplayObject) : LandscapeActor(landscapeView, dob) {
    private var axLimit = Float.POSITIVE_INFINITY
    private var vxLimit = Float.POSITIVE_INFINITY

    /**
     * View pixels per landscape pixel; speeds and accelerations scale with it.
     */
    val landscapeVectorScale: Float
        get() = landscapeView.stageScale

    /**
     * Speed once started; set by whoever spawns the item.
     */
    var cruiseSpeed = Float.NaN

    /**
     * Acceleration from a standstill: the acceleration limit.
     */
    val startAcceleration: Float
        get() = axLimit

    open var state = 1

    /**
     * The x the item's right end passes when it leaves the view to the left.
     */
    val rightLimit: Float
        get() = 0f

    /**
     * The x the item's left end passes when it leaves the view to the right.
     */
    val leftLimit: Float
        get() = landscapeView.landscapeWidth.toFloat()

    fun setAxLimit(value: Float) {
        axLimit = value
    }

    fun setVxLimit(value: Float) {
        vxLimit = value
    }

    open fun start() {
        state = 0
    }

    /**
     * Called when the item is put on the stage.
     */
    open fun onAttached() {
    }

    override fun doStageAdded() {
        super.doStageAdded()
        onAttached()
    }

    override fun tick(delta: Long) {
        vx = vx.coerceIn(-vxLimit, vxLimit)
        super.tick(delta)
    }
}
