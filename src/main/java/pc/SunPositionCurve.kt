package pc

import curve.Curve
import curve.CurvePoint

/**
 * How far the sun's crown of rays spreads by the sun's elevation in degrees: none once the sun is
 * under the horizon, growing as it rises to its full size (0.5) from 10 degrees.
 */
class SunPositionCurve {
    private val curve = Curve(
        arrayOf(
            CurvePoint(-2f, 0f),
            CurvePoint(0f, 0.3f),
            CurvePoint(10f, 0.5f),
            CurvePoint(90f, 0.5f),
        )
    )

    fun valueAt(elevation: Float): Float = curve.getValue(elevation)
}
