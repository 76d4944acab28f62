package light

import landscapecontext.LandscapeContext

/**
 * The landscape light that objects of a layer get at a distance.
 */
object LightUtil {
    fun computeColor(context: LandscapeContext, ct: FloatArray, distance: Float, layer: String? = null) {
        context.computeColorTransform(ct, distance, layer)
    }
}
