package scene

import landscapecontext.LandscapeContext

/**
 * Fills [ct] with the light that lamps and lit windows at [distance] (meters) get on [layer]:
 * they keep their own colours at night while the rest of the landscape darkens.
 */
fun LandscapeContext.tintLights(ct: FloatArray, distance: Float, layer: String) {
    computeColorTransform(ct, distance, layer)
}
