/*
 * Drives a lazily built SunSprite from the sky renderer. Model changes to the sky, the location or
 * the sun invalidate the box, and applyUpdate hides the sun or positions, scales and colours it.
 * The sprite's scale follows the renderer's sun size, and the crown's scale follows the sun
 * elevation through SunPositionCurve. Both children share one colour-overlay transform taken from
 * the stage buffer. The sun is added as a child on the first visible change that finds it without
 * a parent.
 */
package sky

import d6.ColorAlpha
import d6.ColorHelper
import color.ColorTransforms
import kotlin.math.abs
import l3.LazyFactory
import lc.ClassicSky
import lc.Sky
import lc.SkyBox
import geom.Vector2
import pc.SkyModelDelta
import skyrender.SkyRenderer
import pc.SunPositionCurve
import rs.lib.mp.event.Event

class SunBox(sky: Sky) : SkyBox(sky) {
    private val sunLazy = LazyFactory.create { createSun(sky) }
    private val tmpPoint = ColorAlpha()
    private val sunPosition = SunPositionCurve()

    private fun createSun(sky: Sky): SunSprite {
        // The box's name is set only when the sprite is first built.
        name = "SunBox"
        val atlas = (sky as ClassicSky).getAtlas()
        val sunSprite = SunSprite(atlas)
        return sunSprite
    }

    private fun updateSunPosition() {
        val skyRenderer = skyRenderer
        val visible = skyRenderer.isSunVisible()
        sun.isVisible = visible
        if (!visible) return
        // set sun position
        val p = skyRenderer.getSunPosition(Vector2())
        sun.x = p.toArray()[0]
        sun.y = p.toArray()[1]
        // set sun scale
        var scale = skyRenderer.getSunSize() / 66f
        if (abs(sun.scaleX - scale) > 0.01) {
            sun.scaleX = scale
            sun.scaleY = scale
        }
        // Crown scale and colour are refreshed only while the sun is visible.
        updateSunScale()
        updateSunColor()
    }

    private fun updateSunScale() {
        val astro = model.landscape.astro
        val sunElevation = astro.getSunMoonState().sun.elevation.toFloat()
        val scaleFraction = sunPosition.valueAt(sunElevation) as Float
        val crown = sun.crown
        // The crown scale is the curve value times 1.2, so 0.5 gives 0.6.
        crown.scaleX = scaleFraction*0.6f*2
        crown.scaleY = scaleFraction*0.6f*2
    }

    private fun updateSunColor() {
        val sunColor = skyRenderer.getSunColor()
        val p3 = Vector2()
        val sunPoint = skyRenderer.getSunPosition(p3)
        val colorAt = skyRenderer.getColorModel().colorAt(sunPoint.toArray()[1], tmpPoint)
        var shade:Int
        // A zero sampled alpha skips adjustAlpha and leaves shade at 0.
        if (colorAt.alpha != 0f) {
            val brightness = SkyRenderer.adjustAlpha(colorAt.alpha)
            shade = ColorHelper.scaleIndex(colorAt.color, brightness)
        } else {
            shade = 0
        }
        // Throws off stage, because the transform buffer belongs to the stage.
        val stage = checkNotNull(stage)
        var buffer = stage.getTransformBuffer()
        ColorTransforms.applyOverlay(buffer, sunColor, shade)
        sun.back.colorTransform = buffer
        sun.crown.colorTransform = buffer
        // The back's alpha maps sun alpha 0 to 1 onto 0.1 to 0.9, while the crown uses the sun
        // alpha unchanged.
        sun.back.alpha = skyRenderer.getSunAlpha() * 0.8f + 0.1f
        sun.crown.alpha = skyRenderer.getSunAlpha()
    }

    override fun onModelChanged(e: Event) {
        val delta = e.data as SkyModelDelta
        // Unlike the moon, a sun-only change also triggers a redraw here.
        if (!delta.skyChanged && delta.location == null && !delta.sunChanged) return
        invalidate()
    }

    val sun: SunSprite
        get() = sunLazy.getValue()

    override fun onVisibilityChanged(newValue: Boolean) {
        if (!newValue) return

        // The parent check keeps the sun from being added again on later visibility changes.
        if (sun.parent == null) {
            addChild(sun)
        }

        invalidate()
    }

    override fun applyUpdate() {
        updateSunPosition()
    }

}
