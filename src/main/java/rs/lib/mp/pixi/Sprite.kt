package rs.lib.mp.pixi

/**
 * A display object with a size of its own.
 */
interface Sprite {
    var width: Float
    var height: Float

    fun setSize(w: Float, h: Float)
}
