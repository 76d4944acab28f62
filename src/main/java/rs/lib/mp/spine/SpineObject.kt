package rs.lib.mp.spine

import geom.Vector2
import rs.lib.mp.pixi.Drawable2
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Rect2

/**
 * A skeleton loaded from an atlas and skeleton files, with its animation state; while playing it
 * advances by the time between frames. One made from the renderer alone holds no skeleton until
 * [copyFrom].
 */
class SpineObject(renderer: MpPixiRenderer) : Drawable2() {
    var atlasPath: String = ""
        private set
    var skelPaths: List<String> = emptyList()
        private set
    private var atlasData: ByteArray? = null
    private var skelData: List<ByteArray> = emptyList()
    private val handles = LongArray(3)
    private var id = 0
    var skeleton: SpineSkeleton = SpineSkeleton(0)
        private set
    var state: SpineAnimationState = SpineAnimationState(0, renderer)
        private set
    var stateData: SpineAnimationData = SpineAnimationData(0, renderer)
        private set
    val hash: UInt
        get() = getHash(renderer, atlasPath, skelPaths)
    private var mpTexture: MpTexture? = null
    val texture: MpTexture?
        get() = mpTexture
    var isPlaying = true
    private var lastTime = -1L

    init {
        this.renderer = renderer
    }

    constructor(
        renderer: MpPixiRenderer,
        atlasPath: String,
        skelPaths: List<String>,
        atlasData: ByteArray?,
        skelData: List<ByteArray>
    ) : this(renderer) {
        load(atlasPath, skelPaths, atlasData, skelData)
    }

    private fun load(atlasPath: String, skelPaths: List<String>, atlasData: ByteArray?, skelData: List<ByteArray>) {
        this.atlasPath = atlasPath
        this.skelPaths = skelPaths
        this.atlasData = atlasData
        this.skelData = skelData
        id = spineRuntime.loadSkeleton(renderer, atlasPath, skelPaths.toTypedArray(), atlasData, skelData.toTypedArray(), handles)
        skeleton = SpineSkeleton(handles[0])
        state = SpineAnimationState(handles[1], renderer)
        stateData = SpineAnimationData(handles[2], renderer)
    }

    /**
     * Replaces this object's skeleton with a second one from [other]'s files, with its own animation
     * state and [other]'s texture.
     */
    fun copyFrom(other: SpineObject) {
        if (id != 0) spineRuntime.freeSkeleton(id, renderer)
        load(other.atlasPath, other.skelPaths, other.atlasData, other.skelData)
        mpTexture = other.texture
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

    /** Seconds of mix between two animations that have no mix of their own. */
    var defaultMix = 0f
        @JvmName("assignDefaultMix") set(value) {
            field = value
            stateData.setDefaultMix(value)
        }

    fun setDefaultMix(value: Float) {
        defaultMix = value
    }

    var playing: Boolean
        @JvmName("playingValue") get() = isPlaying
        @JvmName("assignPlaying") set(value) {
            isPlaying = value
        }

    /** Plays [name] on [trackIndex], at once or, if [queued], after the track's current animation. */
    fun setAnimation(trackIndex: Int, name: String, loop: Boolean, queued: Boolean = false): SpineTrackEntry {
        return if (queued) state.addAnimation(trackIndex, name, loop, 0f) else state.setAnimation(trackIndex, name, loop)
    }

    /** Multiplies the slot's colours by ct[0..3] and adds ct[4..7]. */
    fun setSlotColorTransform(slot: String, ct: FloatArray) {
        spineRuntime.setColorForSlot(id, renderer, slot, ct.copyOfRange(0, 4), ct.copyOfRange(4, 8), true)
    }

    /** Tints the attachment [name] with [rgb] (0xRRGGBB). */
    fun setAttachmentColor(name: String, rgb: Int) {
        val c = floatArrayOf((rgb shr 16 and 0xff) / 255f, (rgb shr 8 and 0xff) / 255f, (rgb and 0xff) / 255f, 1f)
        spineRuntime.setColorForAttachment(id, renderer, name, c)
    }

    /** Draws the skeleton [source] (an item of this skeleton's files) in [slot], following [bone]. */
    fun attachSkeletonToSlot(slot: String, bone: String, width: Float, height: Float, angle: Float, startOffsetX: Float, startOffsetY: Float, offsetX: Float, offsetY: Float, pivotOffset: Float, full: Boolean, source: String) {
        spineRuntime.attachSkeletonToSlot(id, renderer, slot, "$bone/$source", width, height, startOffsetX + offsetX, startOffsetY + offsetY, 1f, angle, pivotOffset, 0, -1, 1f, full)
    }

    /** Draws [skeleton] in [slot], following [bone]. */
    fun attachSkeletonToSlot(slot: String, bone: String, width: Float, height: Float, angle: Float, startOffsetX: Float, startOffsetY: Float, offsetX: Float, offsetY: Float, pivotOffset: Float, full: Boolean, skeleton: SpineObject) {
        attachSkeletonToSlot(slot, bone, width, height, angle, startOffsetX, startOffsetY, offsetX, offsetY, pivotOffset, full, skeleton.atlasPath)
    }

    /** Draws nothing more in [slot] than its own attachment. */
    fun removeSkeletonFromSlot(slot: String) {
        spineRuntime.attachSkeletonToSlot(id, renderer, slot, "", 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0, -1, 1f, false)
    }

    /** Switches to the skeleton [name] of this object's files, with a new animation state. */
    fun setSkeleton(name: String) {
        spineRuntime.setSkeleton(id, renderer, name, handles)
        skeleton = SpineSkeleton(handles[0])
        state = SpineAnimationState(handles[1], renderer)
        stateData = SpineAnimationData(handles[2], renderer)
    }

    /** The position of [boneName] in the skeleton's space. */
    fun getBonePosition(boneName: String): Vector2 {
        val out = FloatArray(2)
        spineRuntime.getBonePosition(id, renderer, boneName, out)
        return Vector2(out[0], out[1])
    }

    companion object {
        /**
         * One key per renderer and set of files, under which loads of the same object are shared.
         */
        fun getHash(renderer: MpPixiRenderer, atlasPath: String, skelPaths: List<String>): UInt {
            return (31 * System.identityHashCode(renderer) + (atlasPath + ":" + skelPaths.joinToString(",")).hashCode()).toUInt()
        }
    }

    /** Shows the attachment [name] in [slot]; an empty [name] shows none. */
    fun setAttachment(slot: String, name: String) {
        skeleton.setAttachment(slot, name)
    }

    /** [setSlotColorTransform], with [isColored] telling the runtime whether the slot takes the tint. */
    fun setSlotColorTransform(slot: String, ct: FloatArray, isColored: Boolean) {
        spineRuntime.setColorForSlot(id, renderer, slot, ct.copyOfRange(0, 4), ct.copyOfRange(4, 8), isColored)
    }
}
