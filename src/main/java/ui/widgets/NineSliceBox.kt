package ui.widgets

import app.texture.NineSlice
import rs.lib.mp.pixi.Rect2 as Rect
import rs.lib.mp.pixi.SizedDisplayObject
import rs.lib.mp.pixi.Sprite2 as Sprite

/**
 * Nine-patch box: corners keep their scaled size, edges stretch along one axis and the middle
 * stretches both ways.
 */
class NineSliceBox (
    textures: NineSlice, k: Float = 1f)
    : SizedDisplayObject() {

    private var pieceScale = 1f
    private val topLeft: Sprite
    private val topCenter: Sprite
    private val topRight: Sprite

    private val centerLeft: Sprite
    private val middleCenter: Sprite
    private val centerRight: Sprite

    private val bottomLeft: Sprite
    private val bottomCenter: Sprite
    private val bottomRight: Sprite

    private val padding: Rect
    private val sourceWidth: Float
    private val sourceHeight: Float

    init {
        pieceScale = k * textures.topLeft.texture.scale
        topLeft = Sprite(textures.topLeft)
        topCenter = Sprite(textures.topCenter)
        topRight = Sprite(textures.topRight)

        centerLeft = Sprite(textures.middleLeft)
        middleCenter = Sprite(textures.middleCenter)
        middleCenter.name = "middleCenter"
        centerRight = Sprite(textures.middleRight)

        bottomLeft = Sprite(textures.bottomLeft)
        bottomCenter = Sprite(textures.bottomCenter)
        bottomRight = Sprite(textures.bottomRight)

        // Reference for final size/layout
        val frame = textures.texture.frame

        // Full source frame in display units; subtracting the stretchable grid gives the fixed
        // border total.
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
        // scaledGrid marks the stretchable middle region of the frame, converted to display units.
        padding = Rect(grid.x * pieceScale,
                       grid.y * pieceScale,
                       grid.width * pieceScale,
                       grid.height * pieceScale)
    }

    private fun cornerPart(corner: Corner): Sprite {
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
        // Edge lengths are divided by this resolution, while their scale is set to the full scale
        // factor afterwards.
        val k = checkNotNull(topLeft.texture).texture.scale

        val w = width
        val h = height

        // Middle gets the requested size minus the fixed borders; e.g. source width 100 with grid
        // width 60 leaves 40 of border, so width 200 gives 160.
        val middleWidth = w - (sourceWidth - l.width)
        val middleHeight = h - (sourceHeight - l.height)

        val bottomOffset = l.height

        // Right and bottom borders are what lies beyond the grid's far edge in the source frame.
        val rightOffset = sourceWidth - (l.x + l.width)
        val downOffset = sourceHeight - (l.y + l.height)
        // A corner with an overlay positions the overlay instead of the hidden corner sprite.
        val li = overlays[Corner.TOP_LEFT] ?: topLeft
        li.scaleX = 1 * pieceScale
        li.scaleY = 1 * pieceScale

        val li2 = topCenter
        li2.x = (l.x)
        li2.width = (w - (l.x + rightOffset)) / k
        li2.scaleX = (1 * pieceScale)
        li2.scaleY = (1 * pieceScale)

        val li1 = overlays[Corner.TOP_RIGHT] ?: topRight
        li1.x = (w - rightOffset)
        li1.scaleX = 1 * pieceScale
        li1.scaleY = 1 * pieceScale

        // L
        val li6 = centerLeft
        li6.y = l.y
        li6.height = (h - (l.y + downOffset)) / k
        li6.scaleX = 1 * pieceScale
        li6.scaleY = 1 * pieceScale

        // center
        val center = middleCenter
        center.x = (l.x)
        center.y = (l.y)
        center.setSize(middleWidth, middleHeight)

        // R
        val li3 = centerRight
        li3.x = (w - rightOffset)
        li3.y = (l.y)
        li3.height = (h - (l.y + downOffset)) / k
        li3.scaleX = 1 * pieceScale
        li3.scaleY = 1 * pieceScale

        // BL
        val y = h - (sourceHeight - (l.y + l.height))
        val li5 = overlays[Corner.BOTTOM_LEFT] ?: bottomLeft
        li5.x = 0f
        li5.y = y
        li5.scaleX = 1 * pieceScale
        li5.scaleY = 1 * pieceScale

        // B
        val li4 = bottomCenter
        li4.y = y
        li4.x = (l.x)
        li4.width = (w - (l.x + rightOffset)) / k
        li4.scaleX = 1 * pieceScale
        li4.scaleY = 1 * pieceScale

        // BR
        val li2a = overlays[Corner.BOTTOM_RIGHT] ?: bottomRight
        li2a.x = (w - rightOffset)
        li2a.y = y
        li2a.scaleX = 1 * pieceScale
        li2a.scaleY = 1 * pieceScale
    }

    /**
     * Attachment is read from whether the corner sprite has a parent; a call matching the current
     * state does nothing.
     */
    fun setCornerAttached(corner: Corner, value: Boolean) {
        val cornerItem = cornerPart(corner)
        val m = cornerItem.parent != null
        if (m == value) return
        if (value) {
            addChild(cornerItem)
        }
        else {
            removeChild(cornerItem)
        }
    }

    /**
     * Maps each corner to its overlay sprite; null or absent means no overlay.
     */
    private val overlays = LinkedHashMap<Corner, Sprite?>()

    /**
     * Swaps a corner for a sprite using the middle texture sized to the corner frame, or back; the
     * corner is detached or reattached before the no-change check.
     */
    fun setCornerOverlay(corner: Corner, value: Boolean) {
        val cornerItem = cornerPart(corner)
        val frame = checkNotNull(cornerItem.texture).frame
        setCornerAttached(corner, !value)

        val oldOverlay = overlays[corner]
        val m = oldOverlay != null
        if (m == value) return
        if (value) {
            val overlay = Sprite(middleCenter.texture)
            overlays.put(corner, overlay)
            overlay.setSize(frame.width, frame.height)
            addChild(overlay)
        }
        else {
            removeChild(checkNotNull(oldOverlay))
            overlays.put(corner, null)
        }
        // Reruns layout so the new overlay takes the corner's position.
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
