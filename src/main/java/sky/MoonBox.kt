/*
 * Keeps a lazily built MoonSprite in step with the sky renderer. Model changes that touch the sky
 * or the location invalidate the box, and each applyUpdate hides the moon or positions, scales,
 * rotates, phases and tints it. The sprite is built on first access to moon and added as a child
 * whenever the box becomes visible. The moon's alpha fades linearly as the altitude fraction
 * rises, and it feeds the final colour tint.
 */
package sky

import d6.ColorAlpha
import d6.ColorHelper
import color.ColorTransforms
import kotlin.math.PI
import kotlin.math.abs
import l3.LazyFactory
import lc.ClassicSky
import lc.SkyBox
import geom.Vector2
import pc.SkyModelDelta
import rs.lib.mp.event.Event

class MoonBox(sky: ClassicSky) : SkyBox(sky) {
    private val moonLazy = LazyFactory.create { createMoon() }
    private val tmpPoint = ColorAlpha()
    private var moonAlpha = 0f

    companion object {}

    init {
        setName("moonBox")
    }

    /**
     * Alpha is 1 below a fraction of 0.05, 0 from 0.6 up, and linear in between; a fraction of
     * 0.325 gives 1 - 0.275/0.55 = 0.5.
     */
    private fun computeAlpha(): Float {
        val dayTime = skyRenderer.getDayTime()
        val sunAltitude = skyRenderer.getSunAltitude(dayTime)
        val skyFraction = ColorHelper.toFraction(skyRenderer.getMoonAltitude(sunAltitude))
        if (skyFraction < 0.05f) {
            return 1f
        }
        if (skyFraction >= 0.6f) {
            return 0f
        }
        return 1 - (skyFraction - 0.05f) / 0.55f
    }

    private fun createMoon(): MoonSprite {
        val sky = sky as ClassicSky
        val atlas = sky.getAtlas()
        return MoonSprite(atlas)
    }

    private fun updateMoon() {
        val isNight = !skyRenderer.isDaytime()
        // In daytime the moon is hidden, and none of the work below runs.
        if (!isNight) {
            moon.isVisible = isNight
            return
        }

        moonAlpha = computeAlpha()
        val visible = moonAlpha > 0f
        moon.isVisible = visible
        if (!visible) return

        // set moon position
        val p = Vector2()
        skyRenderer.getMoonPosition(p)
        moon.setX(p.toArray()[0])
        moon.setY(p.toArray()[1])

        // set moon scale
        val moonScale: Float = skyRenderer.getMoonSize() / 64f
        // The scale is the renderer's moon size divided by 64, so a size of 96 gives 1.5; it is
        // reapplied only when it moves by more than 0.005.
        if (abs(moon.scaleX - moonScale) > 0.005) {
            moon.setScaleX(moonScale)
            moon.setScaleY(moonScale)
        }

        // set moon color
        moon.applyColor(skyRenderer.getMoonColor())
        moon.updateFrame(model.getSky().getSunMoonState().moonPhase.toFloat())

        // set moon shadow
        val info = skyRenderer.locationModel.location.info ?: throw IllegalStateException("Required value was null.")
        val az = info.earthPosition.latitude
        // At negative latitudes the whole sprite is turned by PI, while the shadow keeps its own
        // rotation.
        val moonIsRight = az < 0
        // The model's moon angle in degrees is negated and shifted by -90, then turned into
        // radians below; an angle of 0 gives -90 degrees, which is -PI/2.
        val moonAngle = (-model.getSky().getSunMoonState().moonAngle - 90).toFloat()
        moon.setRotation(if (moonIsRight) PI.toFloat() else 0f)
        moon.setShadowRotation((moonAngle * PI / 180f).toFloat())

        // set moon colors
        val colorAt = skyRenderer.getColorModel().colorAt(moon.getY(), tmpPoint)
        var shade = 0
        // When the sampled alpha is 0 or below, shade stays 0.
        if (colorAt.alpha > 0.0) {
            shade = ColorHelper.scaleIndex(colorAt.color, colorAt.alpha)
        }
        // Throws when the box is not on a stage, since the transform buffer comes from the stage.
        val stage = checkNotNull(stage)
        var buffer = stage.getTransformBuffer()

        // The tint is white with the sampled shade, weighted by the altitude fade, and it is
        // applied to the body only.
        ColorTransforms.applyTint(buffer, 0xffffff, shade, moonAlpha)

        moon.getBody().colorTransform = buffer
    }

    override fun onModelChanged(e: Event) {
        val delta = e.data as SkyModelDelta
        // Deltas that change neither the sky nor the location are ignored.
        if (!delta.skyChanged && delta.location == null) return
        invalidate()
    }

    val moon: MoonSprite
        get() = moonLazy.getValue()

    override fun onVisibilityChanged(newValue: Boolean) {
        if (!newValue) return

        // The moon is added each time the box turns visible, and invalidate schedules the update
        // that places it.
        addChild(moon)
        invalidate()
    }


    override fun applyUpdate() {
        updateMoon()
    }
}
