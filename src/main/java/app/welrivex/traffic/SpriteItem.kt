package app.welrivex.traffic

import landscape3.LandscapeView
import landscapecontext.FrameDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * A street item drawn from a library symbol, [content], at [symbolScale] (its [scale]): it moves along
 * x between [getMinX] and [getMaxX] (screen units) and turns its wheels as it goes. Its colours are
 * brought up to date on the stage and whenever the landscape's light changes.
 */
abstract class SpriteItem(landscapeView: LandscapeView, content: DisplayObject, symbolScale: Float) :
    LandscapeActor(landscapeView, content) {
    private var minX = -landscapeView.landscapeWidth * 0.25f
    private var maxX = landscapeView.landscapeWidth * 1.25f
    private var speedLimit = Float.MAX_VALUE
    private var started = false
    private var symbol: DisplayObject? = null

    /** The speed the item keeps when nothing stops it, px per ms; NaN until picked. */
    var cruiseSpeed = Float.NaN

    /** What the item does now; it drives along only in phase 0. */
    var phase = 0

    /** The radius of the wheels in symbol pixels; they turn by the distance over it. */
    var wheelRadius = 0f

    /** The wheels' turn, radians per px of way. */
    val speedFactor: Float
        get() = if (wheelRadius == 0f) 0f else 1f / (wheelRadius * scale * landscapeView.stageScale)

    var frontWheel: DisplayObject? = null
    var backWheel: DisplayObject? = null
    var extraLayer: DisplayObject? = null
    var extraLayer2: DisplayObject? = null

    private val contextListener = ObjectEventListener<DeltaEvent> {
        val delta = it.delta as FrameDelta
        if (delta.all || delta.light) updateColors()
    }

    init {
        scale = symbolScale
        content.scale = landscapeView.stageScale
    }

    fun getMinX(): Float = minX

    fun getMaxX(): Float = maxX

    /** The screen x where the item comes in and goes out of the street. */
    fun setXRange(min: Float, max: Float) {
        minX = min
        maxX = max
    }

    fun setSpeedLimit(value: Float) {
        speedLimit = value
    }

    /** A speed no faster than the item's limit. */
    fun limitSpeed(value: Float): Float = minOf(value, speedLimit)

    override fun doStageAdded() {
        super.doStageAdded()
        context.onChange.add(contextListener)
        if (started) {
            updateColors()
            return
        }
        started = true
        doInit()
        onStartup()
        updateColors()
    }

    override fun doStageRemoved() {
        context.onChange.remove(contextListener)
        super.doStageRemoved()
    }

    /** Takes the item's wheels and extra colour layers from its symbol's children. */
    protected fun setupLayers(container: DisplayContainer) {
        frontWheel = container.getChildByNameOrNull("frontWheel")
        backWheel = container.getChildByNameOrNull("backWheel")
        extraLayer = container.getChildByNameOrNull("extraLayer")
        extraLayer2 = container.getChildByNameOrNull("extraLayer2")
    }

    /** Shows the child of the symbol named [name] at [alpha], in place of the one shown before. */
    protected fun setSymbolInternal(name: String, alpha: Float) {
        val next = container.getChildByNameOrNull(name) ?: return
        symbol?.isVisible = false
        next.isVisible = true
        next.alpha = alpha
        symbol = next
    }

    fun showSymbol(name: String, alpha: Float) {
        setSymbolInternal(name, alpha)
    }

    protected open fun doInit() {
    }

    /** Runs once, when the item first comes on the stage. */
    protected open fun onStartup() {
    }

    open fun updateColors() {
    }

    open fun playBabyAnimation() {
    }
}
