package mirror

import rs.lib.mp.pixi.DisplayObject

/**
 * Shows the strip of its source from [sourceOffset] down, flipped, in its own size; the renderer
 * draws it.
 */
class Mirror : DisplayObject() {
    var source: DisplayObject? = null
        private set
    var sourceOffset = 0f
        private set
    var width = 0f
        private set
    var height = 0f
        private set

    fun setSource(value: DisplayObject) {
        source = value
    }

    fun setSourceOffset(value: Float) {
        sourceOffset = value
    }

    fun setSize(w: Float, h: Int) {
        width = w
        height = h.toFloat()
    }
}
