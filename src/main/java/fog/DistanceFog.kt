package fog

import landscapecontext.LandscapeContext

/** Gives [ct] the light and haze an object [distance] meters away gets in [context] now. */
fun applyDistanceFog(context: LandscapeContext, ct: FloatArray, distance: Float) {
    context.computeColorTransform(ct, distance)
}
