/*
 * A mutable two-float point with public JVM fields, a defaulting constructor, a factory, and
 * in-place copying.
 */
package rs.lib.mp.pixi

class Point {
    @JvmField
    var x: Float = 0f
    @JvmField
    var y: Float = 0f
    
    constructor(x: Float = 0f, y: Float = 0f) {
        this.x = x
        this.y = y
    }

    fun copyFrom(ob: Point) {
        x = ob.x
        y = ob.y
    }

    companion object {
        fun of(x: Float, y: Float): Point = Point(x, y)
    }
}
