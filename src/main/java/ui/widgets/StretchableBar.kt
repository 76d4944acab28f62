/*
 * Draws a bar from a start cap, a stretchable center and an end cap laid along one axis, chosen by
 * the slice's direction string. The constructor adds the sprites, places them at source positions
 * and sizes the bar to the frame times k. invalidate then stretches the center to fill the current
 * length and scales the caps across the thickness. Directions other than "horizontal" and
 * "vertical" leave every piece at the origin.
 */
package ui.widgets

import app.texture.ThreePartSlice
import core.Log
import rs.lib.mp.pixi.SizedDisplayObject
import rs.lib.mp.pixi.Sprite2

class StretchableBar(
    private val textures: ThreePartSlice,
    k: Float = 1f,
) : SizedDisplayObject() {
    private val startCap: Sprite2
    private val endCap: Sprite2
    private val center: Sprite2
    private var pieceScale = 1f

    // length of the center part within the source frame
    private var centerSize = 0f

    init {
        pieceScale = textures.start.texture.scale * k
        startCap = Sprite2(textures.start)
        endCap = Sprite2(textures.end)
        center = Sprite2(textures.center)
        addChild(startCap)
        addChild(endCap)
        addChild(center)
        val startBorder = textures.startBorder
        val endBorder = textures.centerLength
        val frame = textures.texture.frame

        if (textures.direction == "horizontal") {
            Log.info("equation=" + (frame.width - startBorder - endBorder))
            // The middle span is what the frame leaves after startBorder and the value read from
            // centerLength.
            centerSize = frame.width - startBorder - endBorder
            Log.info("centerSize=$centerSize")
            endCap.x = (startBorder + centerSize)
            center.x = (startBorder)
        } else if (textures.direction == "vertical") {
            centerSize = frame.height - startBorder - endBorder
            endCap.y = (startBorder + centerSize)
            center.y = (startBorder)
        }
        // The size uses k alone, while invalidate scales pieces by pieceScale, which also includes
        // the start texture's scale.
        setSize(frame.width * k, frame.height * k)
    }

    override fun invalidate() {
        if (width <= 0 || height <= 0) return
        val frame = textures.texture.frame
        val startBorder = textures.startBorder
        val endBorder = textures.centerLength
        val k = pieceScale

        if (textures.direction == "horizontal") {
            val scaledStart = startBorder * k
            val scaledEnd = endBorder * k
            val w = width
            val h = height
            val i = frame.height
            val scaleY = 1f
            val emptySpace = h / (i * scaleY * k)
            startCap.scaleX = (k * 1f)
            // k * emptySpace reduces to h / frame.height, so a 20-high frame in a 40-high bar
            // gives scaleY 2 whatever k is.
            startCap.scaleY = k * emptySpace
            center.x = (scaledStart)
            // With startBorder 5, centerLength 5, pieceScale 2 and w 100, the center spans x 10 to
            // 90 and the end cap sits at 90, while the start cap stays at x 0.
            center.width = w - scaledStart - scaledEnd
            center.height = h.toFloat()
            endCap.x = (w - scaledEnd)
            endCap.scaleX = 1 * k
            endCap.scaleY = emptySpace * k
        } else if (textures.direction == "vertical") {
            val scaledStart = startBorder * k
            val scaledEnd = endBorder * k
            val w = width
            val h = height
            var i = frame.width
            val scaleX = 1f
            val emptySpace = w / (i * scaleX * k)
            startCap.scaleX = k * emptySpace
            startCap.scaleY = (k * scaleX)
            center.y = (scaledStart)
            center.width = w.toFloat()
            center.height = h - scaledStart - scaledEnd
            endCap.y = (h - scaledEnd)
            endCap.scaleX = emptySpace * k
            endCap.scaleY = 1 * k
        }
    }
}
