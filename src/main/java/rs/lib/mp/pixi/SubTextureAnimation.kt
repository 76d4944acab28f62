/*
 * Swaps a sprite's texture region each frame update to step through a fixed list of sub-textures.
 * The first region is shown at creation, and frame updates advance only while playing is true.
 */
package rs.lib.mp.pixi

class SubTextureAnimation(val subTextures: Array<TextureRegion>) :
    Sprite2(subTextures[0]) {
    /**
     * Current frame index.
     */
    var frameIndex = 0
        private set

    private val frameStep = 1

    /**
     * `true` to loop mode.
     */
    private val loop = true
    private var playing = false
    val frameCount: Int get() = subTextures.size

    override fun doFrameUpdate() {
        if (!playing) return
        // With looping the index keeps growing and the modulo picks the region: 7 over 5 frames
        // shows frame 2.
        frameIndex += frameStep
        if (!loop && frameIndex >= subTextures.size) {
            if (frameIndex > subTextures.size - 1) gotoFrame(subTextures.size - 1)
            return
        }
        setTextureRegion(subTextures[frameIndex % subTextures.size])
    }

    /**
     * Stops playback and shows index modulo the frame count.
     */
    fun gotoFrame(index: Int) {
        playing = false
        frameIndex = index
        setTextureRegion(subTextures[frameIndex % subTextures.size])
    }

    fun stop() {
        playing = false
    }

    init {
        isFrameUpdateEnabled = true
    }
}
