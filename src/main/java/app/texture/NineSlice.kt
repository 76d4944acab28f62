package app.texture

import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureRegion

/**
 * 9 Slice texture, split by the given grid.
 */
class NineSlice(subTexture: TextureRegion, grid: Rect2) {
    val texture: TextureRegion = subTexture
    private var grid: Rect2 = grid
    /**
     * A fresh Rect2 is built from the grid's values, so the in-place division below does not
     * change the caller's grid.
     */
    val scaledGrid: Rect2 = Rect2(grid.x, grid.y, grid.width, grid.height)

    val topLeft: TextureRegion
    val topCenter: TextureRegion
    val topRight: TextureRegion
    val middleLeft: TextureRegion
    val middleCenter: TextureRegion
    val middleRight: TextureRegion
    val bottomLeft: TextureRegion
    val bottomCenter: TextureRegion
    val bottomRight: TextureRegion

    init {
        // From here on the stored grid is the scaled copy, not the rectangle that was passed in.
        this.grid = scaledGrid
        val q = subTexture.texture.scale
        // Grid values are in source pixels; dividing by the texture scale brings them into frame
        // units, e.g. scale 2 turns x 8 into 4.
        scaledGrid.x /= q
        scaledGrid.y /= q
        scaledGrid.width /= q
        scaledGrid.height /= q
        val frame = subTexture.frame
        val t = subTexture.texture

        var l = frame.x
        var t3 = frame.y
        var w = frame.width
        var h = frame.height
        var l2 = scaledGrid.x
        var t2 = scaledGrid.y
        var w2 = scaledGrid.width
        var h2 = scaledGrid.height
        // The right column takes the rest of the frame, e.g. width 100, left 10, center 60 gives
        // 30; the bottom row is worked out the same way.
        var w3 = w - (l2 + w2)
        var h3 = h - (t2 + h2)

        topLeft = TextureRegion(t, Rect2(l, t3, l2, t2))
        topCenter = TextureRegion(t, Rect2(l + l2, t3, w2, t2))
        topRight = TextureRegion(t, Rect2(l + l2 + w2, t3, w3, t2))
        middleLeft = TextureRegion(t, Rect2(l, t3 + t2, l2, h2))
        middleCenter = TextureRegion(t, Rect2(l + l2, t3 + t2, w2, h2))
        middleRight = TextureRegion(t, Rect2(l + l2 + w2, t3 + t2, w3, h2))
        bottomLeft = TextureRegion(t, Rect2(l, t3 + t2 + h2, l2, h3))
        bottomCenter = TextureRegion(t, Rect2(l + l2, t3 + t2 + h2, w2, h3))
        bottomRight = TextureRegion(t, Rect2(l + l2 + w2, t3 + t2 + h2, w3, h3))
    }
}
