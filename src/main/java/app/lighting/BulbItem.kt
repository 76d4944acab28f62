/*
 * Sets and animates the tint of one lamp bulb display object. The constructor finds optional
 * "bulb" and "glow" children, tints the glow white by the owner's glow strength and starts the
 * object at zero tint. Each update derives a triangle-wave pulse from the owner's elapsed time,
 * period and threshold, and reapplies the base color at that strength. A random per-bulb offset
 * shifts each bulb's place in the wave.
 */
package app.lighting

import color.ColorTransforms
import random.RandomGenerator
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Sprite2
import util.NameHashes
import kotlin.math.abs

class BulbItem(private val owner: LightEffect, private val displayObject: DisplayObject, private var baseColor: Int) {
    private val offset: Float
    private var phase = Float.NaN
    private var bulb: DisplayObject? = null
    private var glow: DisplayObject? = null

    init {
        if (displayObject is DisplayContainer) {
            displayObject.isInteractive = false
            val bulbToken = NameHashes.hashOf("bulb")
            bulb = displayObject.children.firstOrNull { it.nameHash == bulbToken }
            val glowToken = NameHashes.hashOf("glow")
            val glowCandidate = displayObject.children.firstOrNull { it.nameHash == glowToken }
            glow = glowCandidate?.also {
                val glowTransform = it.requestColorTransform()
                ColorTransforms.tint(glowTransform, 0xffffff, owner.glowStrength)
                it.applyColorTransform()
            }
        }
        if (displayObject is Sprite2) {
            displayObject.setFrameMode(1)
        }
        displayObject.requestColorTransform().also {
            ColorTransforms.tint(it, baseColor, 0f)
        }
        displayObject.applyColorTransform()
        offset = RandomGenerator.instance.nextFloat()
    }

    fun setScale(value: Float) {
        displayObject.scaleX = value
        displayObject.scaleY = value
    }

    fun update() {
        // phase starts as NaN, so the first call always recomputes. After that, phase grows by
        // owner.speed per call and the tint is refreshed only once it reaches 1; for example,
        // speed 0.25 refreshes on every fourth call.
        if (!phase.isNaN()) {
            phase += owner.speed
            if (phase < 1) return
        }
        phase = 0f
        // This is a triangle wave in 0..1. Elapsed 875, period 3500 and offset 0 give position
        // 0.25, so |0.5 - 1| = 0.5. Elapsed 0 is forced to a full pulse of 1.
        var pulse: Float = abs((owner.elapsed.toDouble() / owner.period + offset) % 1.0 * 2 - 1).toFloat()
        if (owner.elapsed == 0L) {
            pulse = 1f
        }
        var value: Float = 0f
        val threshold = owner.threshold
        if (!(pulse < threshold)) {
            // Only the part of the pulse above threshold counts, rescaled to 0..amplitude;
            // threshold 0.5 and pulse 0.75 give half the amplitude.
            value = owner.amplitude * (pulse - threshold) / (1 - threshold)
        }
        val colorTransform = displayObject.requestColorTransform()
        ColorTransforms.tint(colorTransform, baseColor, value)
        displayObject.applyColorTransform()
    }
}
