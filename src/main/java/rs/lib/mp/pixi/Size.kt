/*
 * A mutable width and height, zero by default; set assigns both at once.
 */
package rs.lib.mp.pixi

class Size(@JvmField var width: Float = 0f, @JvmField var height: Float = 0f) {
    fun set(width: Float, height: Float) {
        this.width = width
        this.height = height
    }
}
