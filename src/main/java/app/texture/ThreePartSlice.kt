/*
 * Splits a texture region into three consecutive regions along one axis, chosen by the direction
 * string "horizontal" or "vertical". Both border lengths are divided by the texture's scale before
 * the regions are built. Any other direction string leaves start, center and end unassigned, so
 * reading them throws UninitializedPropertyAccessException, and centerLength stays 0.
 */
package app.texture

import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureRegion

/**
 * Splits a texture region into start, center and end regions along the given direction.
 */
class ThreePartSlice(subTexture: TextureRegion, startBorder: Float, endBorder: Float, direction: String = "horizontal") {
    lateinit var start: TextureRegion
    lateinit var center: TextureRegion
    var centerLength: Float = 0f
        private set
    lateinit var end: TextureRegion
    var startBorder: Float = startBorder
        private set
    private var endBorder: Float = endBorder
    val texture: TextureRegion = subTexture
    val direction: String = direction

    init {
        // Example: a start border of 20 on a texture with scale 2 becomes 10, and the public
        // startBorder then reports 10.
        this.startBorder = startBorder / subTexture.texture.scale
        this.endBorder = endBorder / subTexture.texture.scale
        var frame = subTexture.frame
        var x: Float = frame.x
        var y: Float = frame.y
        var width: Float = frame.width
        var height: Float = frame.height
        val baseTexture = subTexture.texture

        if (direction == "horizontal") {
            start = TextureRegion(baseTexture, Rect2(x, y, this.startBorder, height))
            center = TextureRegion(baseTexture, Rect2(x + this.startBorder, y, this.endBorder, height))
            // centerLength is the frame width minus both scaled borders; example: width 100 with
            // borders 20 and 30 gives 50.
            this.centerLength = width - (this.startBorder + this.endBorder)
            this.end = TextureRegion(baseTexture, Rect2(x + this.startBorder + this.endBorder, y, this.centerLength, height))
        } else if (direction == "vertical") {
            this.start = TextureRegion(baseTexture, Rect2(x, y, width, this.startBorder))
            this.center = TextureRegion(baseTexture, Rect2(x, y + this.startBorder, width, this.endBorder))
            // Same length calculation as the horizontal case, taken along the frame height
            // instead.
            this.centerLength = height - (this.startBorder + this.endBorder)
            this.end = TextureRegion(baseTexture, Rect2(x, y + this.startBorder + this.endBorder, width, this.centerLength))
        }
    }

    companion object {
    }
}
