package app.street.vehicle

import color.ColorTransforms
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import street.StreetLife
import util.RandomUtils

/**
 * A street item built from the library symbol [symbolName] of the street life: a car, a walker
 * or a piece of street furniture. Length, height, offset and bounds are in symbol pixels. The
 * item moves at a speed picked in [prepare] from [scale], the speed range.
 */
open class VehicleSymbol(protected val welriVex: StreetLife, val symbolName: String) {
    /**
     * A range of speeds, in landscape pixels per millisecond.
     */
    class SpeedRange(var min: Float, var max: Float) {
        fun set(min: Float, max: Float) {
            this.min = min
            this.max = max
        }
    }

    private val container = welriVex.getSymbolFactory().create(symbolName) as DisplayContainer
    var length = 0f
        private set
    var height = 0f
        private set
    var offsetX = 0f
        private set
    var offsetY = 0f
        private set
    var boundsWidth = 0f
        private set
    var boundsHeight = 0f
        private set
    val scale = SpeedRange(0.08f, 0.15f)
    var speed = 0f
        private set

    /**
     * Body colour; -1 until a model picks one.
     */
    var color = -1
    var animNames: Array<String> = emptyArray()
    var extraNames: Array<String> = emptyArray()
    var isParked = false
    private var state = 0

    /**
     * Daylight on the vehicle, the lights layer, and the body colour under daylight.
     */
    val shadeTransform: FloatArray = ColorTransforms.create()
    val lightTransform: FloatArray = ColorTransforms.create()
    val tintTransform: FloatArray = ColorTransforms.create()

    fun setLength(value: Float) {
        length = value
    }

    fun setHeight(value: Float) {
        height = value
    }

    fun setOffset(x: Float, y: Float) {
        offsetX = x
        offsetY = y
    }

    fun setScale(min: Float, max: Float) {
        scale.set(min, max)
    }

    fun setBounds(width: Float, height: Float) {
        boundsWidth = width
        boundsHeight = height
    }

    fun getContainer(): DisplayContainer = container

    fun getState(): Int = state

    fun setState(value: Int) {
        state = value
    }

    /**
     * Picks the speed, then lets the model choose its look and colours it for the current light.
     */
    fun prepare() {
        speed = RandomUtils.randomFloat(scale.min, scale.max)
        updateAppearance()
        applyColorTransforms()
    }

    protected open fun updateAppearance() {
    }

    /**
     * Fills the shade and light transforms from the landscape light and clears the tint; models
     * put their body colour in the tint and combine it with the shade.
     */
    protected open fun applyColorTransforms() {
        welriVex.context.computeColorTransform(shadeTransform, welriVex.pseudoZ)
        welriVex.context.computeColorTransform(lightTransform, welriVex.pseudoZ, "light")
        ColorTransforms.copy(IDENTITY, tintTransform)
        tintChildren(container)
    }

    protected open fun tintChildren(dob: DisplayObject) {
        dob.colorTransform = shadeTransform
    }

    /**
     * What the vehicle does when tapped.
     */
    open fun playReaction() {
    }

    fun playSound(name: String, volume: Float) {
        welriVex.context.soundManager?.play("core/$name", volume, 0f, 0)
    }

    private companion object {
        val IDENTITY = ColorTransforms.create()
    }
}
