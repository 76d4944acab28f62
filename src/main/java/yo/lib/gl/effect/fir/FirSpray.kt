/*
 * Represents one swaying branch of a Fir. When the display object is a container, its "body",
 * "snow" and "garland" children are found by name hash, and the garland becomes a light effect
 * sharing the host's ticker and new-year monitor. Otherwise the whole object acts as the body. The
 * host writes phase, speed and amplitude, calls setRotation on each tick, and forwards play state,
 * lighting and disposal.
 */
package yo.lib.gl.effect.fir

import app.lighting.LightEffect
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayUtil
import util.NameHashes
import kotlin.math.PI

class FirSpray(private val host: Fir, private val dob: DisplayObject, visible: Boolean) {
    private var body: DisplayObject? = null
    private var snow: DisplayObject? = null
    private var garland: LightEffect? = null
    /**
     * phase is in radians and is advanced by the host's tick. amplitude is in degrees.
     */
    var phase = 0f
    var speed = 1f
    var amplitude = 1f

    init {
        val container = dob as? DisplayContainer
        if (container != null) {
            val bodyHash = NameHashes.of("body")
            body = container.children.firstOrNull() { it.nameHash == bodyHash }
            val snowHash = NameHashes.of("snow")
            snow = container.children.firstOrNull() { it.nameHash == snowHash }
            snow?.isVisible = visible
            val garlandHash = NameHashes.of("garland")
            val child = container.children.firstOrNull() { it.nameHash == garlandHash}
            // Throws ClassCastException if a child named "garland" is not a container.
            val garlandDc = child as DisplayContainer?
            if (garlandDc != null) {
                val effect = LightEffect(garlandDc, host.ticker)
                effect.setLight(host.newYearMonitor)
                effect.setHostVisible(host.isPlay)
                garland = effect
            }
        }
        // Falling back to the whole object ensures the trunk colour is always applied to
        // something.
        if (body == null) {
            body = dob
        }
    }

    fun dispose() {
        val g = this.garland ?: return
        g.stop()
        this.garland = null
    }

    fun setPlay(playing: Boolean) {
        this.garland?.setHostVisible(playing)
    }

    fun setRotation(value: Float) {
        // Rotates the whole object, so snow and garland swing with the body. Degrees are converted
        // to radians.
        dob.rotation = (value * PI / 180).toFloat()
    }

    fun setSnowVisible(value: Boolean) {
        snow?.isVisible = value
    }

    fun updateLight(trunkColor: FloatArray, snowColor: FloatArray, garlandColor: FloatArray, isDark: Boolean) {
        DisplayUtil.setColorTransformRecursive(body, trunkColor)
        DisplayUtil.setColorTransformRecursive(snow, snowColor)
        garland?.setColorTransform(garlandColor, isDark)
    }

}
