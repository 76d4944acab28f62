/*
 * Wraps this landscape part's display container in a LightEffect once it is attached. Settings
 * made before attachment are kept in fields and copied into the effect in onAttachDob; setters
 * called afterwards go straight to the effect. The effect's color transform is refilled from the
 * landscape context whenever pseudoZ changes or a frame delta reports a full or light change.
 * Detaching stops and drops the effect.
 */
package app.lighting

import color.ColorTransforms
import landscape3.LandscapePart
import landscapecontext.FrameDelta
import rs.lib.mp.pixi.DisplayContainer

class LightDisplayObject(type: String) : LandscapePart(type) {
    private var effect: LightEffect? = null
    private val colorTransform = ColorTransforms.create()
    /**
     * A value of -1 here, or NaN in the two fields below, means the LightEffect default is kept.
     */
    var initialPeriod = -1
    var thresholdOverride = Float.NaN
    var speedOverride = Float.NaN
    private var initialScale = 1f
    private var glowStrength = 1.0f
    private var initialStyle = 1

    init {
        // Writes the base property directly, so the overriding setter and its refresh are not run
        // during construction.
        super.pseudoZ = 1000f
    }

    override var pseudoZ: Float
        get() = super.pseudoZ
        set(value) {
            super.pseudoZ = value
            refreshColorTransform()
        }

    fun setGlowStrength(value: Float) {
        effect?.let {
            it.glowStrength = value
            return
        }
        this.glowStrength = value
    }

    fun setStyle(value: Int) {
        effect?.let {
            it.setStyle(value)
            return
        }

        this.initialStyle = value
    }

    override fun onAttachDob() {
        val container = dob as? DisplayContainer ?: return
        val effect = LightEffect(container, context2.renderer.ticker)
        // The switch must be set before refreshColorTransform below, because setColorTransform
        // calls updateVisibility, which requires a switch.
        effect.setLight(context2.lampSwitch)
        effect.setHostVisible(isPlaying())
        effect.setBaseScale(initialScale)
        effect.glowStrength = glowStrength
        effect.setStyle(this.initialStyle)
        if (initialPeriod != -1) {
            effect.period = initialPeriod.toFloat()
        }
        if (!thresholdOverride.isNaN()) {
            effect.threshold = thresholdOverride
        }
        if (!speedOverride.isNaN()) {
            effect.speed = speedOverride
        }
        // Stored before the refresh, since refreshColorTransform returns early while effect is
        // null.
        this.effect = effect
        refreshColorTransform()
    }

    private fun refreshColorTransform() {
        val effect = effect ?: return
        // The same array is refilled and handed to the effect on every refresh.
        context2.fillColorTransform(colorTransform, pseudoZ, "light")
        val enabled = context2.lighting.isLightEnabled()
        effect.setColorTransform(colorTransform, enabled)
    }

    override fun onUpdate(delta: FrameDelta) {
        if (delta.all || delta.light) {
            refreshColorTransform()
        }
    }

    override fun onVisibilityChanged(value: Boolean) {
        effect?.setHostVisible(value)
    }

    override fun onDetach() {
        effect?.stop()
        effect = null
    }
}
