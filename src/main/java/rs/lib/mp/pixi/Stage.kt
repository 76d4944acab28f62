package rs.lib.mp.pixi

import android.content.res.Configuration
import app.ui.button.ControlManager
import color.ColorTransforms
import animation.Tweens
import build.BuildFlags
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.Signal
import time.Ticker
import ui.widgets.BoxManager

/**
 * Root of the display tree of one renderer. Pointer events are routed into the tree by the input
 * dispatcher; controls and boxes validate their layout through the stage's managers.
 */
open class Stage(val renderer: MpPixiRenderer) : DisplayContainer() {
    interface StageFactory {
        fun create(renderer: MpPixiRenderer): Stage
    }

    val hitTester = ControlManager(this)

    /**
     * The controls' manager: scale, theme values and validation.
     */
    val uiManager: ControlManager
        get() = hitTester
    val boxManager = BoxManager(this)

    /**
     * The UI atlas that skins and icons take their textures from.
     */
    var renderTarget: Atlas? = null

    /** The colour each frame is cleared to, 0xRRGGBB. */
    var backgroundColor = 0

    @JvmName("readHitTester")
    fun getHitTester(): ControlManager = hitTester

    @JvmName("readUiManager")
    fun getUiManager(): ControlManager = uiManager

    /**
     * Routes pointer events into the tree; also answers which object is under a point.
     */
    val renderQueue = InputDispatcher(this)
    val keyEvents = Signal()
    val onResize = Signal()

    /**
     * Scroll gestures (wheel, two-finger scroll) that reach the stage.
     */
    val lateGlEvent = MotionSignal<RsScrollEvent>()

    /**
     * Pinch scale changes that reach the stage.
     */
    val earlyGlEvent = MotionSignal<RsScaleChangeEvent>()

    /**
     * The frame clock; it ticks once a frame, after the tree has advanced.
     */
    val ticker = Ticker()
    var width = 0f
        private set
    var height = 0f
        private set

    /**
     * Time of the current frame, ms.
     */
    var time = 0L
        private set

    init {
        instance = this
        stageRoot = this
        // Pointer events that hit nothing interactive go to the stage (its onMotion).
        isInteractive = true
    }

    fun setSize(w: Float, h: Float) {
        if (width == w && height == h) return
        width = w
        height = h
        onResize.dispatch(null)
    }

    val isPortrait: Boolean
        get() = height > width

    /**
     * Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE, from the stage's size.
     */
    fun getOrientation(): Int = if (isPortrait) Configuration.ORIENTATION_PORTRAIT else Configuration.ORIENTATION_LANDSCAPE

    fun getViewportWidth(): Float = width

    fun getViewportHeight(): Float = height

    private val transformBuffer = ColorTransforms.create()

    /**
     * A scratch colour transform, reset to identity; display objects copy what they are given, so
     * one buffer serves every caller.
     */
    fun getTransformBuffer(): FloatArray {
        transformBuffer.fill(1f, 0, 4)
        transformBuffer.fill(0f, 4, 8)
        return transformBuffer
    }

    private val worldBuffer = ColorTransforms.create()

    /**
     * A second scratch colour transform, reset to identity, for a caller that needs two at once.
     */
    fun getWorldBuffer(): FloatArray {
        worldBuffer.fill(1f, 0, 4)
        worldBuffer.fill(0f, 4, 8)
        return worldBuffer
    }

    fun dispatchRsEvent(e: RsEvent, time: Long) {
        renderQueue.dispatch(e, time)
    }

    fun dispatchLateGlEvent(e: RsScrollEvent) {
        lateGlEvent.dispatch(e)
    }

    fun dispatchEarlyGlEvent(e: RsScaleChangeEvent) {
        earlyGlEvent.dispatch(e)
    }

    fun dispatchKeyEvent(e: KeyEvent2) {
        keyEvents.dispatch(e)
    }

    /**
     * One frame: advances the tree to the given time.
     */
    fun tick(time: Long) {
        this.time = time
        frameUpdate(time)
        Tweens.tick(time)
        ticker.tick(time)
    }

    override fun doDispose() {
        hitTester.dispose()
        boxManager.cancelValidation()
        if (instance === this) instance = null
        super.doDispose()
    }

    companion object {
        var instance: Stage? = null

        fun current(): Stage = checkNotNull(instance)
    }

    private val colorTransformBuffer = ColorTransforms.create()

    /**
     * The controls' theme: scale, colours and alphas
     */
    fun getUiTheme(): ControlManager = uiManager

    /**
     * Whether controls take the compact layout
     */
    fun isCompact(): Boolean = BuildFlags.isCompactLayout()

    /**
     * A colour transform to work one out in before it is copied to an object
     */
    fun getColorTransformBuffer(): FloatArray = colorTransformBuffer

    val resizeEvent: Signal
        get() = onResize

    /**
     * Where pointer events enter the tree
     */
    val interaction: InputDispatcher
        get() = renderQueue

    fun requireControlManager(): ControlManager = hitTester

    /** The stage's width in whole pixels. */
    val pixelWidth: Int
        get() = width.toInt()

    /** The stage's height in whole pixels. */
    val pixelHeight: Int
        get() = height.toInt()
}
