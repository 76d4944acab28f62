package curve

/**
 * One point of a [Curve]: its value at x.
 */
class CurvePoint(val x: Float, val value: Float)
