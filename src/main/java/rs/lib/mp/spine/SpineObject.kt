package rs.lib.mp.spine

import rs.lib.mp.pixi.Drawable2
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Rect2

/**
 * A skeleton loaded from an atlas and skeleton files, with its animation state; while playing it
 * advances by the time between frames.
 */
class SpineObject(
    renderer: MpPixiRenderer,
    val atlasPath: String,
    val skelPaths: List<String>,
    private val atlasData: ByteArray?,
    private val skelData: List<ByteArray>
) : Drawable2() {
    private val handles = LongArray(3)
    private val id: Int
    val skeleton: SpineSkeleton
    val state: SpineAnimationState
    val stateData: SpineAnimationData
    val hash: UInt = getHash(renderer, atlasPath, skelPaths)
    private var mpTexture: MpTexture? = null
    val texture: MpTexture?
        get() = mpTexture
    var isPlaying = true
    private var lastTime = -1L

    init {
        this.renderer = renderer
        id = spineRuntime.loadSkeleton(renderer, atlasPath, skelPaths.toTypedArray(), atlasData, skelData.toTypedArray(), handles)
        skeleton = SpineSkeleton(handles[0])
        state = SpineAnimationState(handles[1], renderer)
        stateData = SpineAnimationData(handles[2], renderer)
    }

    fun setTexture(value: MpTexture?) {
        mpTexture = value
    }

    fun isLoaded(): Boolean = id != 0 && mpTexture != null

    /**
     * Advances the animations by delta seconds; 0 applies the current pose.
     */
    fun update(delta: Float) {
        spineRuntime.update(id, renderer, delta)
    }

    /**
     * Bounds of the skeleton in its own space; mode picks which attachments count.
     */
    fun getBounds(mode: Int): Rect2 {
        val out = FloatArray(4)
        spineRuntime.getBounds(id, renderer, mode, out)
        return Rect2(out[0], out[1], out[2], out[3])
    }

    /**
     * A second skeleton from the same files, with its own animation state.
     */
    fun copy(): SpineObject = SpineObject(renderer, atlasPath, skelPaths, atlasData, skelData)

    override fun frameUpdate(time: Long) {
        super.frameUpdate(time)
        if (lastTime != -1L && isPlaying) update((time - lastTime) / 1000f)
        lastTime = time
    }

    override fun doInit() {
    }

    override fun doRender(transform4: FloatArray) {
        spineRuntime.renderSkeleton(id, renderer, color)
    }

    override fun doDispose() {
        spineRuntime.freeSkeleton(id, renderer)
        super.doDispose()
    }

    companion object {
        /**
         * One key per renderer and set of files, under which loads of the same object are shared.
         */
        fun getHash(renderer: MpPixiRenderer, atlasPath: String, skelPaths: List<String>): UInt {
            return (31 * System.identityHashCode(renderer) + (atlasPath + ":" + skelPaths.joinToString(",")).hashCode()).toUInt()
        }
    }
}
