/*
 * Draws a nine-slice frame from nine sprites: the corners keep their source size, the four edges
 * stretch along one axis and the middle fills the rest. The constructor builds and adds the
 * sprites and fixes the scaled source size and stretch grid. invalidate then places every piece
 * for the current width and height. A corner can be detached or swapped for an overlay that reuses
 * the middle texture, and invalidate positions that overlay in the corner's place.
 */
package ui.widgets

import app.texture.NineSlice
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.SizedDisplayObject
import rs.lib.mp.pixi.Sprite2

class NineSliceBox (
    textures: NineSlice, k: Float = 1f)
    : SizedDisplayObject() {

    private var pieceScale = 1f
    private val topLeft: Sprite2
    private val topCenter: Sprite2
    private val topRight: Sprite2

    private val centerLeft: Sprite2
    private val middleCenter: Sprite2
    private val centerRight: Sprite2

    private val bottomLeft: Sprite2
    private val bottomCenter: Sprite2
    private val bottomRight: Sprite2

    private val padding: Rect2
    private val sourceWidth: Float
    private val sourceHeight: Float

    init {
        // Every piece is scaled by k times the top-left texture's scale, and that one scale stands
        // for all nine slices.
        pieceScale = k * textures.topLeft.texture.scale
        topLeft = Sprite2(textures.topLeft)
        topCenter = Sprite2(textures.topCenter)
        topRight = Sprite2(textures.topRight)

        centerLeft = Sprite2(textures.middleLeft)
        middleCenter = Sprite2(textures.middleCenter)
        middleCenter.name = "middleCenter"
        centerRight = Sprite2(textures.middleRight)

        bottomLeft = Sprite2(textures.bottomLeft)
        bottomCenter = Sprite2(textures.bottomCenter)
        bottomRight = Sprite2(textures.bottomRight)

        // Reference for final size/layout
        val frame = textures.texture.frame

        sourceWidth = frame.width * pieceScale
        sourceHeight = frame.height * pieceScale

        addChild(topLeft)
        addChild(topCenter)
        addChild(topRight)

        addChild(centerLeft)
        addChild(middleCenter)
        addChild(centerRight)

        addChild(bottomLeft)
        addChild(bottomCenter)
        addChild(bottomRight)

        val grid = textures.scaledGrid
        // This is the stretch grid in scaled units: x and y are the fixed left and top margins,
        // and width and height are the stretchable span.
        padding = Rect2(grid.x * pieceScale,
                       grid.y * pieceScale,
                       grid.width * pieceScale,
                       grid.height * pieceScale)
    }

    private fun cornerPart(corner: Corner): Sprite2 {
        return when (corner) {
            Corner.TOP_LEFT -> topLeft
            Corner.TOP_RIGHT -> topRight
            Corner.BOTTOM_LEFT -> bottomLeft
            Corner.BOTTOM_RIGHT -> bottomRight
        }
    }

    override fun invalidate() {
        if (width <= 0 || height <= 0) return
        val l = padding
        val k = checkNotNull(topLeft.texture).texture.scale

        val w = width
        val h = height

        // The fixed margins total sourceWidth - l.width. With sourceWidth 30, grid x 10 and width
        // 10, a w of 100 gives middleWidth 80, rightOffset 10 and the right column at x 90.
        val middleWidth = w - (sourceWidth - l.width)
        val middleHeight = h - (sourceHeight - l.height)

        val bottomOffset = l.height

        val rightOffset = sourceWidth - (l.x + l.width)
        val downOffset = sourceHeight - (l.y + l.height)
        // An overlay registered for this corner is laid out instead of the corner sprite, which
        // then keeps its previous position.
        val topLeftPart = overlays[Corner.TOP_LEFT] ?: topLeft
        topLeftPart.scaleX = 1 * pieceScale
        topLeftPart.scaleY = 1 * pieceScale

        val topEdge = topCenter
        topEdge.x = (l.x)
        topEdge.width = (w - (l.x + rightOffset)) / k
        topEdge.scaleX = (1 * pieceScale)
        topEdge.scaleY = (1 * pieceScale)

        val topRightPart = overlays[Corner.TOP_RIGHT] ?: topRight
        topRightPart.x = (w - rightOffset)
        topRightPart.scaleX = 1 * pieceScale
        topRightPart.scaleY = 1 * pieceScale

        // L
        val leftEdge = centerLeft
        leftEdge.y = l.y
        leftEdge.height = (h - (l.y + downOffset)) / k
        leftEdge.scaleX = 1 * pieceScale
        leftEdge.scaleY = 1 * pieceScale

        // center
        val center = middleCenter
        center.x = (l.x)
        center.y = (l.y)
        center.setSize(middleWidth, middleHeight)

        // R
        val rightEdge = centerRight
        rightEdge.x = (w - rightOffset)
        rightEdge.y = (l.y)
        rightEdge.height = (h - (l.y + downOffset)) / k
        rightEdge.scaleX = 1 * pieceScale
        rightEdge.scaleY = 1 * pieceScale

        // BL
        val y = h - (sourceHeight - (l.y + l.height))
        val bottomLeftPart = overlays[Corner.BOTTOM_LEFT] ?: bottomLeft
        bottomLeftPart.x = 0f
        bottomLeftPart.y = y
        bottomLeftPart.scaleX = 1 * pieceScale
        bottomLeftPart.scaleY = 1 * pieceScale

        // B
        val bottomEdge = bottomCenter
        bottomEdge.y = y
        bottomEdge.x = (l.x)
        bottomEdge.width = (w - (l.x + rightOffset)) / k
        bottomEdge.scaleX = 1 * pieceScale
        bottomEdge.scaleY = 1 * pieceScale

        // BR
        val bottomRightPart = overlays[Corner.BOTTOM_RIGHT] ?: bottomRight
        bottomRightPart.x = (w - rightOffset)
        bottomRightPart.y = y
        bottomRightPart.scaleX = 1 * pieceScale
        bottomRightPart.scaleY = 1 * pieceScale
    }

    fun setCornerAttached(corner: Corner, value: Boolean) {
        val cornerItem = cornerPart(corner)
        // Attachment is read from the sprite's parent, so repeated calls with the same value do
        // nothing.
        val attached = cornerItem.parent != null
        if (attached == value) return
        if (value) {
            addChild(cornerItem)
        }
        else {
            removeChild(cornerItem)
        }
    }

    private val overlays = LinkedHashMap<Corner, Sprite2?>()

    fun setCornerOverlay(corner: Corner, value: Boolean) {
        val cornerItem = cornerPart(corner)
        // The corner's frame is read before the corner is detached, and it becomes the overlay's
        // size.
        val frame = checkNotNull(cornerItem.texture).frame
        // This runs before the early return below, so the corner is detached or reattached even
        // when the overlay state is unchanged.
        setCornerAttached(corner, !value)

        val oldOverlay = overlays[corner]
        val hasOverlay = oldOverlay != null
        if (hasOverlay == value) return
        if (value) {
            val overlay = Sprite2(middleCenter.texture)
            overlays.put(corner, overlay)
            overlay.setSize(frame.width, frame.height)
            addChild(overlay)
        }
        else {
            removeChild(checkNotNull(oldOverlay))
            // The key stays with a null value, which invalidate treats as having no overlay.
            overlays.put(corner, null)
        }
        // Relayout happens only when an overlay was actually added or removed.
        invalidate()
    }

    companion object {
        enum class Corner {
            TOP_LEFT,
            TOP_RIGHT,
            BOTTOM_LEFT,
            BOTTOM_RIGHT,
        }
    }
}
