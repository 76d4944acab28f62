package shape

import rs.lib.mp.pixi.Rect2

/**
 * A closed outline given by its corners, [coords] holding x and y of each corner in turn.
 */
class AreaOutline(private val coords: DoubleArray) {
    private val count = coords.size / 2

    fun getBounds(): Rect2 {
        var minX = Double.MAX_VALUE
        var minY = Double.MAX_VALUE
        var maxX = -Double.MAX_VALUE
        var maxY = -Double.MAX_VALUE
        for (i in 0 until count) {
            val x = coords[i * 2]
            val y = coords[i * 2 + 1]
            if (x < minX) minX = x
            if (y < minY) minY = y
            if (x > maxX) maxX = x
            if (y > maxY) maxY = y
        }
        return Rect2(minX.toFloat(), minY.toFloat(), (maxX - minX).toFloat(), (maxY - minY).toFloat())
    }

    /**
     * Whether the point is inside the outline (even-odd rule).
     */
    fun contains(x: Float, y: Float): Boolean {
        var inside = false
        var j = count - 1
        for (i in 0 until count) {
            val xi = coords[i * 2]
            val yi = coords[i * 2 + 1]
            val xj = coords[j * 2]
            val yj = coords[j * 2 + 1]
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                inside = !inside
            }
            j = i
        }
        return inside
    }
}
