/*
 * Tests whether a point lies strictly above a polyline, walking each pair of consecutive points as
 * a segment; it returns true at the first segment spanning the point's x that passes below the
 * point, otherwise false.
 */
package landscape3

import geom.Vector2

class PolylineChecker(private val points: Array<Vector2>) {

    fun isPointAbovePolyline(point: Vector2): Boolean {
        var previous: Vector2? = null
        val n = this.points.size
        var i = 0
        while (i < n) {
            val p1 = this.points[i]
            if (previous != null) {
                if (point.coords()[0] >= previous.coords()[0] && point.coords()[0] <= p1.coords()[0]) {
                    // Height of the segment at the point's x, by linear interpolation
                    val k =
                        previous.coords()[1] + (point.coords()[0] - previous.coords()[0]) * (p1.coords()[1] -
                        previous.coords()[1]) / (p1.coords()[0] - previous.coords()[0])
                    // For example, segment (0,0) to (10,10) and point (5,6) give k = 5, so the
                    // point is above.
                    if (point.coords()[1] > k) {
                        return true
                    }
                }
            }
            previous = p1
            i++
        }
        return false
    }
}
