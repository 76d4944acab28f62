package graphics

import gl.GlDevice
import gl.GlHelper
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture

/**
 * An offscreen render target: while it is bound, what the renderer draws lands in the texture
 * attached to it instead of on the screen.
 */
class FrameBuffer(private val renderer: MpPixiRenderer, width: Int, height: Int) {
    var width = width
        private set
    var height = height
        private set
    private var id = 0
    var texture: MpTexture? = null
        private set

    fun setup() {
        id = GlDevice.createFramebuffer()
        bind()
    }

    fun bind() {
        renderer.checkGlThread("FrameBuffer.bind()")
        GlDevice.bindFramebuffer(id)
    }

    fun unbind() {
        GlDevice.bindFramebuffer(0)
    }

    /**
     * Attaches the texture as colour attachment [index], sized to the buffer when resize is set.
     */
    fun attachTexture(index: Int, texture: MpTexture, resize: Boolean) {
        if (resize) texture.resize(width, height)
        this.texture = texture
    }

    fun checkErrors(where: String) {
        GlHelper.checkError(where)
    }

    fun resize(w: Int, h: Int) {
        width = w
        height = h
    }

    fun dispose() {
        if (GlDevice.boundFramebuffer == id) unbind()
        id = 0
        texture = null
    }
}
