/*
 * Tints a ground image as a vertical gradient from the landscape's lighting. On attach, and on
 * full or light updates, updateVertices finds the Sprite2, which is either the dob itself or its
 * child named content. It computes one color transform at the top y and one at the bottom y and
 * assigns them to the sprite's transform indexes. In winter with snowEnabled, the snow palette
 * replaces the ground palette.
 */
package landscape.element

import core.Log

import util.NameHashes

import landscape3.LandscapePart

import landscapecontext.FrameDelta

import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.Sprite2
import rs.lib.mp.pixi.Stage

/**
 * y1 is the bottom edge and y2 the top edge, and y2 also sets pseudoZ.
 */
class GroundImageElement(name: String?, y1: Float, y2: Float) : LandscapePart(name) {
    private var topY: Float
    private var bottomY: Float
    @JvmField
    var snowEnabled: Boolean = false
    private var variant = 1

    init {
        pseudoZ = y2
        bottomY = y1
        topY = y2
    }

    private fun updateVertices() {
        val dob = this.dob
        val imageRef: Sprite2? = if (dob !is Sprite2) {
            // the image is the child named "content" of the container
            val container = dob as DisplayContainer
            val contentHash = NameHashes.of("content")
            container.children.firstOrNull { it.nameHash == contentHash } as Sprite2?
        } else {
            if (dob !is Sprite2) {
                Log.error("unexpected dob type")
            }
            dob
        }
        if (imageRef == null) {
            Log.error("dob is not Image, dob=${this.dob}")
            this.dob?.let { Log.error("dob name=${it.name}") }
            return
        }
        val season = context.model.day.getSeasonId()

        val season2 = if (snowEnabled && season == "winter") "snow" else "ground"
        // One shared buffer is filled for the top and set on two indexes, then refilled for the
        // bottom, so each top assignment must happen before the refill.
        val colorTransform = Stage.current().getTransformBuffer()
        context.computeColorTransform(colorTransform, topY, season2)
        // Variant 1 gives the top transform to indexes 0 and 1 and the bottom to 2 and 3;
        // otherwise the top goes to 0 and 3.
        if (variant == 1) {
            imageRef.setColorTransform(0, colorTransform)
            imageRef.setColorTransform(1, colorTransform)
        } else {
            imageRef.setColorTransform(0, colorTransform)
            imageRef.setColorTransform(3, colorTransform)
        }
        context.computeColorTransform(
            colorTransform,
            bottomY,
            season2,
        )
        if (variant == 1) {
            imageRef.setColorTransform(2, colorTransform)
            imageRef.setColorTransform(3, colorTransform)
        } else {
            imageRef.setColorTransform(1, colorTransform)
            imageRef.setColorTransform(2, colorTransform)
        }
    }

    override fun onDetach() {
    }

    override fun onUpdate(delta: FrameDelta) {
        if (delta.all || delta.light) {
            updateVertices()
        }
    }

    override fun onAttached() {
        if (dob != null) {
            updateVertices()
        }
    }
}
