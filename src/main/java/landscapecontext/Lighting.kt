package landscapecontext

import color.ColorTransforms

/**
 * Whether the landscape's light layer (lamps, lit windows) is drawn now: it is while it is dark.
 */
class Lighting(private val context: LandscapeContext) {
    fun isLightEnabled(): Boolean = context.momentModel.isNight()

    /**
     * The colour the landscape is lit with now (0xRRGGBB).
     */
    fun computeColor(): Int {
        val ct = ColorTransforms.create()
        context.computeColorTransform(ct, 0f)
        return ((ct[0] * 255).toInt() shl 16) or ((ct[1] * 255).toInt() shl 8) or (ct[2] * 255).toInt()
    }
}
