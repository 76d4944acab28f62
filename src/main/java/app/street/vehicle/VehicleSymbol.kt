package app.street.vehicle

import app.welrivex.traffic.AbstractCarItem
import color.ColorTransforms
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.pixi.Size
import street.StreetLife
import util.RandomUtils

/**
 * A car of the street built from the library symbol [symbolName] of the street life. Offset and
 * bounds are in symbol pixels. The car keeps a cruise speed picked in [prepare] from [range]; a
 * parked one stands a while before it drives off.
 */
open class VehicleSymbol(welriVex: StreetLife, val symbolName: String) :
    AbstractCarItem(welriVex, symbolName, 1f) {
    var offsetX = 0f
        private set
    var offsetY = 0f
        private set
    var boundsWidth = 0f
        private set
    var boundsHeight = 0f
        private set

    /** The car's speed range, px per ms before the view's scale; NaN keeps the default. */
    val range = Size(Float.NaN, Float.NaN)

    /**
     * Body colour; -1 until a model picks one.
     */
    override var color = -1
    var animNames: Array<String> = emptyArray()
    var extraNames: Array<String> = emptyArray()
    var isParked = false
    private var parkedTime = -1L
    private var state = 0

    /**
     * Daylight on the car, the lights layer, and the body colour under daylight.
     */
    val shadeTransform: FloatArray = ColorTransforms.create()
    val lightTransform: FloatArray = ColorTransforms.create()
    val tintTransform: FloatArray = ColorTransforms.create()

    fun setOffset(x: Float, y: Float) {
        offsetX = x
        offsetY = y
    }

    /** The speed range, px per ms before the view's scale. */
    fun setScale(min: Float, max: Float) {
        range.set(min, max)
    }

    fun setBounds(width: Float, height: Float) {
        boundsWidth = width
        boundsHeight = height
    }

    fun getState(): Int = state

    fun setState(value: Int) {
        state = value
    }

    /**
     * Picks the speed and lets the model choose its look; its colours follow once it is on a lane.
     */
    fun prepare() {
        if (!range.width.isNaN()) setSpeedRange(range.width, range.height)
        updateBaseSpeed()
        updateAppearance()
    }

    protected open fun updateAppearance() {
    }

    override fun updateColors() {
        super.updateColors()
        applyColorTransforms()
    }

    /**
     * Fills the shade and light transforms from the landscape light and clears the tint; the body
     * is drawn in the car's [color] under the shade. A car with a cabin (the school bus) tints its
     * cabin's parts.
     */
    protected open fun applyColorTransforms() {
        ColorTransforms.copy(mainColorTransform, shadeTransform)
        ColorTransforms.copy(lightColorTransform, lightTransform)
        ColorTransforms.copy(IDENTITY, tintTransform)
        tintChildren(container.getChildByNameOrNull("cabin") ?: container)
    }

    protected open fun tintChildren(dob: DisplayObject) {
        if (color == -1) return
        ColorTransforms.combine(ColorTransforms.tint(tintTransform, color), shadeTransform)
        (dob as DisplayContainer).getChildByNameOrNull("body")?.colorTransform = tintTransform
    }

    /**
     * Drives on at the cruise speed, slowing behind the car ahead on the lane; a parked car waits
     * first.
     */
    override fun tick(delta: Long) {
        super.tick(delta)
        if (isParked) {
            if (parkedTime == -1L) parkedTime = RandomUtils.randomLong(PARK_MIN, PARK_MAX)
            parkedTime -= delta
            if (parkedTime > 0) return
            isParked = false
            parkedTime = -1L
        }
        approachSpeed(delta.toFloat(), limitSpeed(targetSpeed()), cruiseSpeed / 1000f)
        updateMovement(delta.toFloat())
    }

    private fun targetSpeed(): Float {
        val lane = location ?: return cruiseSpeed
        val ahead = lane.getCars().filter { it !== this && (it.screenX - screenX) * directionSign > 0 }
            .minByOrNull { Math.abs(it.screenX - screenX) } ?: return cruiseSpeed
        val gap = Math.abs(ahead.screenX - screenX) - (ahead.scaledLength + scaledLength) / 2
        return if (gap < scaledLength) minOf(cruiseSpeed, ahead.vx) else cruiseSpeed
    }

    override fun doTap(e: RsEvent) {
        playReaction()
    }

    /**
     * What the car does when tapped.
     */
    open fun playReaction() {
    }

    fun playSound(name: String, volume: Float) {
        welriVex.context.soundManager?.play("core/$name", volume, soundPan, 0)
    }

    private companion object {
        val IDENTITY = ColorTransforms.create()
        const val PARK_MIN = 20000L
        const val PARK_MAX = 60000L
    }
}
