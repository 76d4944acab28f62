package gl

import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture

/**
 * An off-screen colour texture with its own framebuffer: draws go into it while its framebuffer
 * is bound, and shaders then sample it like any other texture.
 */
class RenderTarget(renderer: MpPixiRenderer, width: Int, height: Int) :
    MpTexture("renderTarget", renderer.textureManager, width, height, 4, 8, 0) {
    /**
     * The framebuffer, 0 until [allocate]
     */
    var framebuffer = 0
        private set

    fun allocate() {
        createFromData()
        if (framebuffer == 0) {
            framebuffer = GlDevice.createFramebuffer()
        }
    }

    fun release() {
        releaseGlTexture()
        framebuffer = 0
    }
}
