/*
 * Base display control that keeps its own size, defers layout to a validation pass, and connects
 * itself to the stage's key, motion and focus handling. Size changes go through applySize. It
 * either takes an explicit size or clamps to the min and max bounds, then marks the control
 * invalid, signals listeners and invalidates a parent control. invalidate schedules the control
 * with the stage's hit tester, and validate later runs onLayout, which by default calls update.
 * Being added to a stage initializes the control once (skin first, then doInit), registers
 * requested focus and attaches listeners; removal undoes them. Construction and initialize throw
 * unless threadController reports the current thread.
 */
package app.ui.button

import m7.isEqual
import app.animation.props.ObjectProperties
import rs.lib.mp.event.Event
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.KeyEvent2
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.Stage
import core.Log
import v5.PropertyWrapper
import i18n.Localizer
import animation.Tween
import animation.TweenListener
import animation.Tweens
import kotlin.math.max
import kotlin.math.min

open class BaseController : DisplayContainer(), Sprite {
    /**
     * Carries visibility changes; exposed with a type as onVisibilityChange and dispatched with
     * the shared controlEvent.
     */
    @JvmField
    var controlSignal = MotionSignal<Any?>()
    /**
     * Carries size changes from applySize; exposed with a type as onSizeChange.
     */
    @JvmField
    var eventSignal = MotionSignal<Any?>()

    /**
     * Dispatched once the control has been initialized.
     */
    @JvmField
    var initSignal = MotionSignal<Any?>()

    /**
     * Two separate ControlEvent instances, each built on first use and reused for every dispatch:
     * this one for visibility, event below for size.
     */
    private val controlEvent: ControlEvent by lazy { ControlEvent(this) }
    private val event: Event by lazy { ControlEvent(this) }
    /**
     * Set by invalidateLayout and requestUpdate respectively; validate clears both after its
     * layout pass, so they reflect only requests made since the last validation.
     */
    @JvmField
    protected var layoutPending = false
    @JvmField
    protected var updatePending = false
    private var focusRequested = false
    private var keyListenerAttached = false
    /**
     * Last value passed to animateAlpha; a fade starts only when it differs from the current
     * alpha.
     */
    private var targetAlpha = 0f
    /**
     * Created by the first animateAlpha that needs it, then reused; released in doDispose.
     */
    private var alphaAnimator: Tween? = null
    /**
     * Backing flag for isFocusEnabled; it also decides whether the key listener is attached.
     */
    private var focusEnabled = false
    open val styleName: String? = null
    @JvmField
    var mirrored = false
    @JvmField
    var actualWidth = 0f
    @JvmField
    protected var actualHeight = 0f
    /**
     * Lower bound used by applySize; a changed value only marks the control invalid, without
     * resizing it now.
     */
    var minWidth = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }
    var minHeight = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    // Minimum size of the area that accepts hits, centered on the control
    @JvmField
    var contentWidth = 0f
    @JvmField
    var contentHeight = 0f
    /**
     * Shrink the hit area from its left and right edges in hitTest.
     */
    private var hitPaddingLeft = 0f
    private var hitPaddingRight = 0f
    /**
     * Default answer of shouldHandle; when true, an interactive control marks every motion event
     * handled.
     */
    private var autoHandle = false
    /**
     * Duration given to the alpha animator when it is built, and to an existing one by
     * setAnimationDuration.
     */
    private var animationDuration = 500L
    var maxWidth = Int.MAX_VALUE.toFloat()
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }
    protected open val maxHeight = Int.MAX_VALUE.toFloat()
    /**
     * NaN means no explicit width, so applySize clamps the requested width between minWidth and
     * maxWidth; any other value is used as is, ignoring the bounds.
     */
    @JvmField
    var explicitWidth = Float.NaN
    @JvmField
    protected var explicitHeight = Float.NaN
    override var color = 0xFFFFFF
    /**
     * Set once by initialize; doStageAdded checks it so that adding the control to a stage again
     * does not reapply the skin.
     */
    private var initialized = false
    /**
     * False after invalidate; validate does nothing while it is true.
     */
    private var valid = true

    /**
     * Routes writes through the width setter, so they become explicit sizes.
     */
    private val widthProperty = object : PropertyWrapper<Float> {
        override var value: Float
            get() = width
            set(value) {
                width = value
            }
    }

    private val heightProperty = object : PropertyWrapper<Float> {
        override var value: Float
            get() = height
            set(value) {
                height = value
            }
    }

    /**
     * Showing or hiding signals onVisibilityChange and makes a parent control lay out again;
     * setting the same value does nothing.
     */
    override var isVisible: Boolean
        get() = super.isVisible
        set(value) {
            if (isVisible==value) return
            super.isVisible = value
            controlSignal.dispatch(controlEvent)
            invalidateParent()
        }

    init {
        if (!threadController.isCurrentThread()) throw RuntimeException("RsControl was created on the main thread")
    }

    /**
     * Attached to the stage's key events only while focus is enabled; see updateKeyListener.
     */
    private val keyListener: ObjectEventListener<Any?> = ObjectEventListener { e: Any? ->
        e as KeyEvent2
        val keyCode = e.keyCode
        // A press (action 0) of a select key (centre, enter, A, right thumb) goes to onSelectKey
        // instead of onKeyEvent.
        if (e.getAction() == 0 && (keyCode == 23 || keyCode == 66 || keyCode == 96 || keyCode == 107)) {
            onSelectKey(e)
            return@ObjectEventListener
        }
        onKeyEvent(e)
    }
    /**
     * Any change of enabled state requests a layout pass through invalidateLayout.
     */
    override var isWorldEnabled: Boolean
        get() {
            return super.isWorldEnabled
        }
        set(value) {
            if (super.isWorldEnabled==value) return
            super.isWorldEnabled = value
            invalidateLayout()
        }
    /**
     * Hides the control once a fade ends at zero alpha. A cancel sets a flag, so the next end
     * callback is skipped and the flag reset, leaving visibility as it was.
     */
    private val alphaListener: TweenListener = object : TweenListener {
        private var cancelled = false
        override fun onAnimationEnd(animation: Tween) {
            if (cancelled) {
                cancelled = false
                return
            }
            if (isEqual(alpha, 0f)) {
                isVisible = false
            }
        }

        override fun onAnimationCancel(animation: Tween) {
            cancelled = true
        }
    }


    override fun wantHitTest(): Boolean {
        return true
    }

    /**
     * Marks each motion event handled or not according to shouldHandle; checkNotNull throws on a
     * null event.
     */
    private fun onMotion(e: RsEvent?) {
        checkNotNull(e)
        e.handled = shouldHandle(e)
    }

    /**
     * Keeps keyListenerAttached equal to isFocusEnabled, adding or removing the listener only on a
     * change so it is never registered twice; with no stage nothing changes, and doStageAdded
     * calls this again.
     */
    private fun updateKeyListener() {
        val stage = stage ?: return
        val focusEnabled = isFocusEnabled()
        if (keyListenerAttached == focusEnabled) return
        keyListenerAttached = focusEnabled
        if (keyListenerAttached) {
            stage.keyEvents.add(keyListener)
        } else {
            stage.keyEvents.remove(keyListener)
        }
    }

    private val motionHandler: (RsEvent) -> Unit = { onMotion(it) }

    /**
     * The motion handler is registered only while the control is interactive and on a stage;
     * hasListener prevents adding it twice.
     */
    private fun updateMotionListener() {
        val needListener = isInteractive && stage != null
        if (onMotion.hasListener(motionHandler) == needListener) return
        if (needListener) {
            onMotion.add(motionHandler)
        } else {
            onMotion.remove(motionHandler)
        }
    }

    /**
     * Requires a stage and throws without one; compares this control with the focus manager's
     * focused item through DisplayUtil.isDescendantOf.
     */
    val hasFocus: Boolean
        get() {
            val stage = checkNotNull(stage)
            val focusManager = stage.hitTester.requireStageListener()
            val focusedItem = focusManager.getFocusedItem()
            return DisplayUtil.isDescendantOf(this, focusedItem)
        }
    open fun isFocusEnabled(): Boolean {
        return focusEnabled
    }

    /** The control has the key focus. */
    open fun isFocused(): Boolean = isFocusEnabled()

    /** Moves the key focus to the control, or takes it away. */
    open fun setFocused(value: Boolean) {
        // Requires a stage. Turning focus off clears it only when this control holds it, so
        // another control's focus is left alone.
        val focusManager = requireStage().hitTester.requireStageListener()
        if (value) {
            focusManager.setFocus(this)
            setFocusEnabled(true)
        } else if (focusManager.getFocusedItem() === this) {
            focusManager.setFocus(null)
        }
    }

    val isInitialized: Boolean
        get() = initialized

    /**
     * An existing animator gets the new duration as well as the stored value.
     */
    fun setAnimationDuration(value: Long) {
        if (animationDuration == value) return
        animationDuration = value
        if (alphaAnimator != null) {
            alphaAnimator!!.setDuration(value)
        }
    }

    /**
     * Off stage only the flag is stored; doStageAdded later registers the control with the focus
     * manager and doStageRemoved unregisters it.
     */
    fun setFocusRequested(value: Boolean) {
        if (focusRequested == value) return
        focusRequested = value
        if (stage != null) {
            val stage = checkNotNull(stage)
            val focusManager = stage.hitTester.requireStageListener()
            focusManager.registerItem(this, value)
        }
    }

    /**
     * Takes part in key focus moves.
     */
    fun setFocusable(value: Boolean) {
        setFocusRequested(value)
    }

    /**
     * Dispatched with an [Event] when the control is shown or hidden.
     */
    @Suppress("UNCHECKED_CAST")
    val onVisibilityChange: MotionSignal<Event>
        get() = controlSignal as MotionSignal<Event>

    /**
     * Dispatched with an [Event] when the control's size changes.
     */
    @Suppress("UNCHECKED_CAST")
    val onSizeChange: MotionSignal<Event>
        get() = eventSignal as MotionSignal<Event>

    /**
     * With a stage, enabling takes focus and disabling drops it only if this control holds it; in
     * every case the key listener is synced and a layout pass requested.
     */
    open fun setFocusEnabled(value: Boolean) {
        if (focusEnabled == value) return
        focusEnabled = value
        val stage = stage
        if (stage != null) {
            val focusManager = stage.hitTester.requireStageListener()
            if (value) focusManager.setFocus(this)
            else if (focusManager.getFocusedItem() === this) focusManager.setFocus(null)
        }
        invalidateLayout()
        updateKeyListener()
    }

    /**
     * Example: no explicit width, minWidth 42 and an unbounded maxWidth turn w 30 into 42 and keep
     * w 60 as 60. Only an actual change of width or height invalidates and requests an update
     * (when invalid is true), dispatches onSizeChange and invalidates a parent control; returns
     * whether anything changed.
     */
    protected fun applySize(w: Float, h: Float, invalid: Boolean): Boolean {
        var changed = false
        val width = if (!explicitWidth.isNaN()) explicitWidth else min(maxWidth, max(minWidth, w))
        val height = if (!explicitHeight.isNaN()) explicitHeight else min(maxHeight, max(minHeight, h))
        if (this.actualWidth != width) {
            this.actualWidth = width
            changed = true
        }
        if (this.actualHeight != height) {
            this.actualHeight = height
            changed = true
        }
        if (changed) {
            if (invalid) invalidate()
            if (invalid)requestUpdate()
            eventSignal.dispatch(event)
            invalidateParent()
        }
        return changed
    }

    fun animateAlpha(value: Float) {
        // Stops any running fade first, so a new call starts from the current alpha.
        if (alphaAnimator != null && alphaAnimator!!.isRunning) {
            alphaAnimator!!.stop()
        }
        if (targetAlpha != value) {
            targetAlpha = value
        }
        // Already at the target, so there is nothing to animate and visibility is left as it is.
        if (targetAlpha == alpha) return
        // The control must be visible before a fade-in starts; a fade-out hides it later through
        // alphaListener.
        if (!isVisible) isVisible = true
        var animator = alphaAnimator
        // Built lazily as an alpha property animator for this control, with alphaListener, an ease
        // from Tweens.createTween and the current duration.
        if (animator == null) {
            val tween = Tweens.createTween()
            animator = ObjectProperties.alphaProperty(this)
            alphaAnimator = animator
            if (animator != null) {
                animator.addListener(alphaListener)
                animator.setEase(tween)
                animator.setDuration(animationDuration)
            }
        }
        if (animator != null) {
            animator.target = value
            animator.start()
        }
    }

    fun setHitPaddingRight(value: Float) {
        hitPaddingRight = value
    }

    fun setHitPaddingLeft(value: Float) {
        hitPaddingLeft = value
    }

    fun setAutoHandle(value: Boolean) {
        autoHandle = value
    }

    /**
     * Asserts the expected thread. valid is set before the layout runs, so an invalidate made
     * during onLayout leaves the control invalid for a later pass; both pending flags are cleared
     * afterwards.
     */
    open fun validate() {
        threadController.assertThread()
        if (valid || isDisposed) return
        valid = true
        runLayout()
        layoutPending = false
        updatePending = false
    }

    /**
     * The default layout only calls update, so an override that skips super also skips update.
     */
    protected open fun onLayout() {
        update()
    }

    /**
     * Lays out the control's own parts; runs in validation unless onLayout is overridden.
     */
    protected open fun update() {}

    /**
     * A disabled control, or one inside a disabled parent, takes no input.
     */
    open val isDisabled: Boolean
        get() = !isWorldEnabled
    protected fun runLayout() {
        onLayout()
    }

    /**
     * Both dimensions become explicit, so the min and max bounds no longer apply to them.
     */
    override fun setSize(w: Float, h: Float) {
        explicitWidth = w
        explicitHeight = h
        applySize(w, h, true)
    }

    /**
     * Adding or removing a child requests a new layout pass.
     */
    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        invalidateLayout()
    }

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        invalidateLayout()
    }

    /**
     * Clears, stops and drops the alpha animator before the base disposal runs.
     */
    override fun doDispose() {
        val animator = alphaAnimator
        if (animator != null) {
            animator.clear()
            animator.stop()
            alphaAnimator = null
        }
        super.doDispose()
    }

    protected open fun doInit() {}

    override fun doSetInteractive(value: Boolean) {
        super.doSetInteractive(value)
        updateMotionListener()
    }

    /**
     * Order: initialize once (skin, then doInit), schedule validation now that a stage exists,
     * register any requested focus, then attach the key and motion listeners.
     */
    override fun doStageAdded() {
        if (!initialized) {
            initialize()
        }
        invalidate()
        if (focusRequested) {
            val stage = checkNotNull(stage)
            val focusManager = stage.hitTester.requireStageListener()
            focusManager.registerItem(this, true)
        }
        updateKeyListener()
        updateMotionListener()
    }

    /**
     * The stage is still set here. Removing the key listener clears keyListenerAttached, so the
     * next stage add attaches it again.
     */
    override fun doStageRemoved() {
        val stage = checkNotNull(stage)
        if (keyListenerAttached) {
            stage.keyEvents.remove(keyListener)
            keyListenerAttached = false
        }
        if (focusRequested) {
            val focusManager = stage.hitTester.requireStageListener()
            focusManager.registerItem(this, false)
        }
        updateMotionListener()
    }

    /**
     * Setting height makes it explicit and resizes with the current width; a value isEqual to the
     * stored explicit height returns early.
     */
    override var height: Float
        get() = actualHeight
        set(value) {
            if (isEqual(explicitHeight, value)) return
            explicitHeight = value
            applySize(actualWidth, value, true)
        }

    override var width: Float
        get() = actualWidth
        set(value) {
            if (isEqual(explicitWidth, value)) return
            explicitWidth = value
            applySize(value, actualHeight, true)
        }

    /**
     * The base hit test is tried first. Otherwise the hit box is at least contentWidth by
     * contentHeight and centred on the control. Example: width 20 and contentWidth 40 give cx =
     * min(0, 10 - 20) = -10 and cw 40, so x between -10 and 30, reduced by the paddings, counts as
     * a hit.
     */
    override fun hitTest(x: Float, y: Float): Boolean {
        val w = width
        val h = height
        val cx = min(0f, w / 2 + 0f - contentWidth / 2)
        val cy = min(0f, h / 2 + 0f - contentHeight / 2)
        val cw = max(w, contentWidth)
        val ch = max(h, contentHeight)
        if (super.hitTest(x, y)) return true
        if (mirrored && Localizer.isRtl) {
            return x < cx - hitPaddingLeft && x > cx - cw + hitPaddingRight && y > cy && y < cy + ch
        }
        return x > cx + hitPaddingLeft && x < cx + cw - hitPaddingRight && y > cy && y < cy + ch
    }

    /**
     * Always marks the control invalid. Off stage nothing is scheduled; doStageAdded invalidates
     * again to schedule it.
     */
    open fun invalidate() {
        valid = false
        if (stage == null) return
        threadController.assertThread()
        val stage = checkNotNull(stage)
        stage.hitTester.scheduleValidation(this)
    }

    /**
     * A parent control lays its children out again when one is shown, hidden or resized.
     */
    private fun invalidateParent() {
        (parent as? BaseController)?.invalidate()
    }

    open fun invalidateLayout() {
        layoutPending = true
        invalidate()
    }

    private fun requestUpdate() {
        updatePending = true
        invalidate()
    }

    /**
     * Marks the content out of date, so the next validation lays it out again.
     */
    open fun refreshContent() {
        requestUpdate()
    }

    /**
     * Whether the control is in its active state.
     */
    open var isActive = false

    /**
     * Height of the control's text; a control without text has none.
     */
    open val textHeight: Float
        get() = 0f

    /**
     * Lays the control out now rather than in the next deferred pass.
     */
    fun relayout() {
        // Forces a layout now, even if the control was already valid.
        invalidate()
        validate()
    }

    /**
     * @see validate
     */
    fun revalidate() {
        validate()
    }

    /**
     * Subclasses decide for each event; the default is the autoHandle flag.
     */
    protected open fun shouldHandle(e: RsEvent): Boolean {
        return autoHandle
    }

    protected open fun onSelectKey(e: KeyEvent2) {}
    protected open fun onKeyEvent(e: KeyEvent2) {}

    /**
     * Requires a current stage and its root control, which applies the skin chosen by styleName
     * before doInit, so doInit sees the skinned values; initSignal then fires with null. A second
     * call only logs and returns.
     */
    fun initialize() {
        if (!threadController.isCurrentThread()) throw RuntimeException("RsControl was created on the main thread")
        if (initialized) {
            Log.warn("RsControl.init() control is already initialized(), skipped, control=$this")
            return
        }
        val stage = checkNotNull(Stage.current())
        val skinManager = checkNotNull(stage.hitTester.rootControl)
        skinManager.applySkin(this)
        initialized = true
        doInit()
        initSignal.dispatch(null)
    }

    /**
     * Applies the changes made so far at once, rather than at the next validation.
     */
    fun commit() {
        validate()
    }
}
