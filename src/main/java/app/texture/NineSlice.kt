/*
 * Cuts a texture region into a 3×3 grid of regions over the same base texture. The grid gives the
 * left width, top height, center width and middle height in unscaled units; each is divided by the
 * texture's scale. The right column and bottom row take whatever remains of the frame, and every
 * piece is positioned relative to the frame's origin.
 */
package app.texture

import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureRegion

/**
 * 9 Slice texture, split by the given grid.
 */
class NineSlice(subTexture: TextureRegion, grid: Rect2) {
    val texture: TextureRegion = subTexture
    private var grid: Rect2 = grid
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
        // The grid field now points at scaledGrid, a fresh copy, so the Rect2 passed to the
        // constructor is not changed by the divisions below.
        this.grid = scaledGrid
        val scale = subTexture.texture.scale
        // Example: a grid x of 20 on a texture with scale 2 becomes 10.
        scaledGrid.x /= scale
        scaledGrid.y /= scale
        scaledGrid.width /= scale
        scaledGrid.height /= scale
        val frame = subTexture.frame
        val baseTexture = subTexture.texture

        var x = frame.x
        var y = frame.y
        var width = frame.width
        var height = frame.height
        var leftWidth = scaledGrid.x
        var topHeight = scaledGrid.y
        var centerWidth = scaledGrid.width
        var middleHeight = scaledGrid.height
        // Example: frame width 100 with left 10 and center 80 leaves a right width of 10; the
        // bottom height is derived the same way from the frame height.
        var rightWidth = width - (leftWidth + centerWidth)
        var bottomHeight = height - (topHeight + middleHeight)

        // Offsets start at frame.x and frame.y, so every slice lies inside the source frame within
        // the base texture.
        topLeft = TextureRegion(baseTexture, Rect2(x, y, leftWidth, topHeight))
        topCenter = TextureRegion(baseTexture, Rect2(x + leftWidth, y, centerWidth, topHeight))
        topRight = TextureRegion(baseTexture, Rect2(x + leftWidth + centerWidth, y, rightWidth, topHeight))
        middleLeft = TextureRegion(baseTexture, Rect2(x, y + topHeight, leftWidth, middleHeight))
        middleCenter = TextureRegion(baseTexture, Rect2(x + leftWidth, y + topHeight, centerWidth, middleHeight))
        middleRight = TextureRegion(baseTexture, Rect2(x + leftWidth + centerWidth, y + topHeight, rightWidth, middleHeight))
        bottomLeft = TextureRegion(baseTexture, Rect2(x, y + topHeight + middleHeight, leftWidth, bottomHeight))
        bottomCenter = TextureRegion(baseTexture, Rect2(x + leftWidth, y + topHeight + middleHeight, centerWidth, bottomHeight))
        bottomRight = TextureRegion(baseTexture, Rect2(x + leftWidth + centerWidth, y + topHeight + middleHeight, rightWidth, bottomHeight))
    }
}
