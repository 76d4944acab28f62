package pc

import curve.Curve
import curve.CurvePoint

/**
 * How strong the sun's glow is by the sun's elevation in degrees: none below the horizon's
 * twilight, strongest at sunrise and sunset, fainter as the sun climbs.
 */
class GlowCurve {
    private val curve = Curve(
        arrayOf(
            CurvePoint(-6f, 0f),
            CurvePoint(0f, 1f),
            CurvePoint(10f, 0.8f),
            CurvePoint(30f, 0.5f),
            CurvePoint(90f, 0.4f),
        )
    )

    fun valueAt(elevation: Float): Float = curve.getValue(elevation)
}
