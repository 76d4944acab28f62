package app.balloon

import color.ColorTransforms
import landscapecontext.LandscapeContext
import rs.lib.mp.pixi.DisplayContainer

/**
 * Dresses balloons built from the balloon symbol for the landscape of [context]: they take its
 * light far up in the sky.
 */
class BalloonFactory(private val context: LandscapeContext) {
    fun setup(dob: DisplayContainer) {
        val ct = ColorTransforms.create()
        context.computeColorTransform(ct, SKY_DISTANCE)
        dob.colorTransform = ct
    }

    private companion object {
        /**
         * Meters.
         */
        const val SKY_DISTANCE = 1000f
    }
}
