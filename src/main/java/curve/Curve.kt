package curve

/**
 * Piecewise linear function through points given in ascending x. Below the first point and past
 * the last one it keeps the end values.
 */
class Curve(private val points: Array<CurvePoint>) {
    fun getValue(x: Float): Float {
        val first = points[0]
        if (x <= first.x) return first.value
        for (i in 1 until points.size) {
            val point = points[i]
            if (x <= point.x) {
                val prev = points[i - 1]
                return prev.value + (point.value - prev.value) * (x - prev.x) / (point.x - prev.x)
            }
        }
        return points[points.size - 1].value
    }
}
