/*
 * Pairs a texture with a pixel frame inside it. toAtlasUv maps coordinates from 0 to 1 within that
 * frame to UVs across the whole texture.
 */
package rs.lib.mp.pixi

import geom.Vector2

class TextureRegion {
    var texture: MpTexture
        private set

    var frame: Rect2
        private set

    constructor(texture: MpTexture, frame: Rect2) {
        this.texture = texture
        this.frame = frame
    }

    constructor(texture: MpTexture) {
        this.texture = texture
        // The frame's size is the full texture size.
        frame = Rect2().apply {
            width = texture.width.toFloat()
            height = texture.height.toFloat()
        }
    }

    /**
     * The result is (frame origin + frame size × uv) / texture size. For a 256-wide texture with
     * frame x 64 and width 32, u 0.5 gives (64 + 16) / 256 = 0.3125.
     */
    fun toAtlasUv(uv: Vector2): Vector2 {
        val uvPart = Vector2(1f / texture.width, 1f / texture.height)
        val xyPart = Vector2(frame.x, frame.y)
        val whPart = Vector2(frame.width, frame.height)

        return xyPart.add(whPart.multiply(uv)).multiply(uvPart)
    }
}
