/*
 * Holds a mutable axis-aligned rectangle as x, y, width and height, with derived right, bottom and
 * area, point tests, copying and approximate comparison.
 */
package rs.lib.mp.pixi

import kotlin.math.abs

class Rect2 (
    var x: Float = 0f,
    var y: Float = 0f,
    var width: Float = 0f,
    var height: Float = 0f
) {

    val area: Float
        get() = width * height

    val bottom: Float
        get() = y + height

    val right: Float
        get() = x + width

    fun containsPoint(x: Float, y: Float): Boolean {
        // Edges count as inside: for x 0 and width 10, both 0 and 10 pass.
        return (this.x <= x) && (this.y <= y) && (x <= this.x + width) && (y <= this.y + height)
    }

    fun copyFrom(rect: Rect2) {
        x = rect.x
        y = rect.y
        width = rect.width
        height = rect.height
    }
    
    /**
     * Each of the four fields may differ by about 0.001 and still compare equal.
     */
    fun isEqualTo(rect: Rect2): Boolean {
        if (abs(x - rect.x) > 0.001) {
            return false
        }
        if (abs(y - rect.y) > 0.001) {
            return false
        }
        return if (abs(width - rect.width) > 0.001) {
            false
        } else abs(height - rect.height) < 0.001
    }

    fun setBounds(x: Float, y: Float, width: Float, height: Float) {
        this.x = x
        this.y = y
        this.width = width
        this.height = height
    }

    override fun toString(): String {
        return "x=$x, y=$y, width=$width, height=$height"
    }

}
