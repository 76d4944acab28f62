package pc

import curve.Curve
import curve.CurvePoint

/**
 * How large the sun's glow is by the sun's elevation in degrees: widest near the horizon.
 */
class ScaleCurve {
    private val curve = Curve(
        arrayOf(
            CurvePoint(-6f, 0.6f),
            CurvePoint(0f, 1f),
            CurvePoint(20f, 0.7f),
            CurvePoint(90f, 0.5f),
        )
    )

    fun valueAt(elevation: Float): Float = curve.getValue(elevation)
}
