/*
 * Draws one glow sprite around the sun and redraws it on every sky renderer change event while the
 * container is on stage. updateGlow hides the glow when the sun is hidden, the view is not fit to
 * screen, none of the sun's disc is visible, or the overcast transition is complete. Otherwise it
 * places the glow at the renderer's glow position and sizes it from a curve over the glow phase.
 * It tints the glow with the sun colour at a strength built from visible fraction, glow strength,
 * a colour-temperature factor, an overcast fade and the sun alpha.
 */
package sky

import math.MathUtils
import d6.ColorAlpha
import color.ColorTransforms
import color.ColorUtil
import math.MathUtils2
import geom.Vector2
import landscape3.LandscapeView
import pc.GlowCurve
import pc.ScaleCurve
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.Sprite2

class SunGlow(private val landscapeView: LandscapeView) : DisplayContainer() {
    private lateinit var glow: Sprite2
    private var glowColor: ColorAlpha = ColorAlpha()
    private var glowCurve = GlowCurve()
    private var scaleCurve = ScaleCurve()

    init {
        val atlas = landscapeView.getDisplayConfig().atlasSet.getPrimary().atlas
        val glow = Sprite2(atlas.findRegion("glow"))
        glow.pivotX = glow.width / 2f
        glow.pivotY = glow.height / 2f
        glow.isVisible = false
        addChild(glow)
        this.glow = glow
    }

    /**
     * Any renderer change redraws the glow.
     */
    private val listener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            updateGlow()
        }
    }

    /**
     * Subscribes, then draws at once, so the glow matches the current sky without waiting for an
     * event.
     */
    override fun doStageAdded() {
        landscapeView.skyRenderer.onChange.add(listener)
        updateGlow()
    }

    /**
     * Unsubscribes on stage removal, which pairs with the subscription above.
     */
    override fun doStageRemoved() {
        landscapeView.skyRenderer.onChange.remove(listener)
    }

    override var isVisible: Boolean
        get() {
            return super.isVisible
        }
        set(isVisible) {
            // A set to the value already held is ignored, so the base setter runs only on real
            // changes.
            if (this.enabled == isVisible) return
            this.enabled = isVisible
            super.isVisible = isVisible
        }

    private var enabled = true

    private fun computeGlowScale(strength: Float): Float {
        // Strength above 0.7 gives 1, and lower values scale linearly with a floor of 0.4 for any
        // nonzero result: 0.35 gives 0.5, 0.14 gives 0.4, and 0 stays 0.
        var glowScale = if (strength > 0.7) 1f else strength / 0.7f
        if (glowScale != 0f && glowScale < 0.4) {
            glowScale = 0.4f
        }
        return glowScale
    }

    private fun updateGlow() {
        val stage = this.stage
        if (stage == null) {
            throw IllegalStateException("Required value was null.")
        }
        val context = landscapeView.context2
        val landscapeView = this.landscapeView
        val skyRenderer = landscapeView.skyRenderer
        val visible = skyRenderer.isSunVisible()
        // This is true only when the sun is visible and the view is fit to screen.
        if (!if (visible) landscapeView.isFitToScreen() else visible) {
            glow.isVisible = false
            return
        }
        val point = Vector2()
        skyRenderer.getGlowPosition(point)
        // The glow point goes to global coordinates for the visibility query and is mapped back to
        // local coordinates below.
        landscapeView.getContainer().localToGlobal(point, point)
        // The radius is half of the sun size times the radius scale, expressed as a global
        // distance.
        val radius = distanceLocalToGlobal(skyRenderer.getSunSize() * skyRenderer.getRadiusScale() / 2f)
        var strength = (landscapeView.getVisibleFraction(point.toArray()[0], point.toArray()[1], radius)
                * skyRenderer.getGlowStrength())
        var visible2 = strength > 0f
        landscapeView.getContainer().globalToLocal(point, point)
        val screenX = point.toArray()[0]
        val screenY = point.toArray()[1]
        val sky = context.getSkyContext().sky
        val overcastPhase = sky.getOvercastTransitionPhase()
        // A fully overcast sky hides the glow whatever the visible strength.
        visible2 = if (overcastPhase == 1f) false else visible2
        glow.isVisible = visible2
        if (!visible2) return
        val skyBrightness = skyRenderer.getGlowPhase()
        val valueAt2 = computeGlowScale(strength)
        val glowBuffer = context.temperatureMap.toRgb(4500f)
        // The top byte of the toRgb result is read here; when it is nonzero, values from 180 to
        // 255 map linearly onto 1 to 0, so 217.5 gives 0.5.
        val glowTemperature = glowBuffer shr 24 and 0xFF
        var temperatureEffect = 1f
        if (glowTemperature > 0) {
            temperatureEffect = MathUtils2.mapRange(glowTemperature.toFloat(), 180f, 255f, 1f, 0f)
        }
        strength = (glowCurve.valueAt(skyBrightness) as Float) * 0.8f * valueAt2 * temperatureEffect
        // The last factor maps sun alpha 0 to 1 onto 0.1 to 1, so a hidden-alpha sun still keeps a
        // tenth of the glow.
        strength *= (1f - MathUtils.fraction(1f, overcastPhase * 2f)) * (0.1f + skyRenderer.getSunAlpha() * 0.9f)
        val glowSize = scaleCurve.valueAt(skyBrightness) as Float
        // Both axes scale as radius scale times the curve value times 15.
        glow.scaleX = skyRenderer.getRadiusScale()*glowSize*15f
        glow.scaleY = glowSize*skyRenderer.getRadiusScale()*15f
        glow.x = screenX
        glow.y = screenY
        ColorUtil.fromRgb(skyRenderer.getSunColor(), glowColor)
        // The glow alpha falls with twice the overcast phase, so a phase of 0.25 halves it.
        glowColor.alpha *= 1f - overcastPhase * 2f
        val glowColorInt = ColorUtil.toInt(glowColor)
        val colorBuffer = stage.getTransformBuffer()
        ColorTransforms.applyTint(colorBuffer, glowColorInt, glowBuffer, strength)
        glow.colorTransform = colorBuffer
    }
}
