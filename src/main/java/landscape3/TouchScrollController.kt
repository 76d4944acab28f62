/*
 * Turns touches on the stage into time scrolling, landscape panning and zooming, and signals for
 * listeners. attach creates the inertia helper and detouch timer and subscribes to the stage's
 * motion, early and late GL events. detach unsubscribes and sets disposed, which the listeners
 * check. Motion events go through motionListener to the down, move and up handlers. These decide
 * per gesture whether a horizontal drag moves the moment's time or a vertical move past the swipe
 * threshold starts a swipe. Scroll and scale events pan or zoom the landscape model, and the
 * inertiaBlocked and edgeLocked flags drive the transform timer and transformActive.
 */
package landscape3

import build.BuildFlags
import geom.Vector2
import i18n.Localizer
import core.DebugFlags
import core.Log
import core.Platform
import app.services.CrashlyticsFacade
import rs.lib.mp.event.Event
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.pixi.RsScaleChangeEvent
import rs.lib.mp.pixi.RsScrollEvent
import rs.lib.mp.pixi.Stage
import rs.lib.mp.time.Moment
import rs.lib.mp.ui.InertiaScrollHelper
import app.time.GuideTimer
import time.TimeUtils
import yo.lib.mp.model.landscape.LandscapeTransform
import yo.lib.mp.model.location.moment.MomentController
import yo.lib.mp.model.options.GeneralOptions

/**
 * Works for one LandscapeNest. Its context supplies the stage and moment controller, and its
 * landscape model takes pans, zooms and transform animations.
 */
class TouchScrollController(private val host: LandscapeNest) {
    /**
     * Dispatched with null on the move that first turns a touch into a horizontal time scroll.
     */
    @JvmField
    val onDragStart: MotionSignal<Any?> = MotionSignal<Any?>()
    /**
     * Dispatched when a time scroll ends, on release or on a drag-state reset.
     */
    @JvmField
    val onDragEnd: MotionSignal<Any?> = MotionSignal<Any?>()
    /**
     * Dispatched on the move where a downward drag past the swipe threshold sets inertiaActive.
     */
    @JvmField
    val onInertiaStart: MotionSignal<Any?> = MotionSignal<Any?>()
    /**
     * Carries every single-touch move event handled while inertiaActive is set.
     */
    @JvmField
    val onPointerMove: MotionSignal<RsEvent> = MotionSignal<RsEvent>()
    /**
     * Dispatched when inertiaActive is cleared by a release or a drag-state reset.
     */
    @JvmField
    val onPinchEnd: MotionSignal<Any?> = MotionSignal<Any?>()
    /**
     * Dispatched after each change of isTimerRunning.
     */
    @JvmField
    val onScrollChange: MotionSignal<Any?> = MotionSignal<Any?>()
    /**
     * Carries a "touchEnd" Event when the detouch timer fires while no touch is down.
     */
    @JvmField
    val onTouchEnd: MotionSignal<Any?> = MotionSignal<Any?>()
    /**
     * Carries a "motionEnd" Event before going live. A listener that consumes it stops the return
     * to live.
     */
    @JvmField
    val onMotionEnd: MotionSignal<Any?> = MotionSignal<Any?>()
    /**
     * Dispatched on each change of transformActive.
     */
    @JvmField
    val onTransformChange: MotionSignal<Any?> = MotionSignal<Any?>()

    /**
     * Start point of the current gesture. It is null with no gesture, after a rejected down, after
     * a swipe up or after release. During a time scroll its x follows each step, so deltas are
     * incremental.
     */
    var touchStart: Vector2? = null
        private set
    /**
     * Position of the previous move, used to pan by the step between moves.
     */
    private var lastTouchPoint: Vector2? = null
    private var touchedObject: DisplayObject? = null
    /**
     * Holds a value read with getPointerKind. It is compared with that value and passed to
     * getPointerId.
     */
    private var activePointerId = 0

    /**
     * Set on the main thread after attach, unless detach came first.
     */
    private var pendingRestore = false
    private var touchActive = false
    /**
     * Set when the down hit an object outside the host. Move, up, pointer-up and scroll handling
     * then stop until the next down.
     */
    private var touchRejected = false
    /**
     * True during a transform session. savedTransform holds the user transform taken when it
     * began.
     */
    var transformActive = false
        private set
    var landscapeLocked = false
        private set
    private var inertiaBlocked = false
    var inertiaActive = false
        private set
    private var isSingleTouch = false
    private var edgeLocked = false
    /**
     * True while a horizontal drag is scrolling time.
     */
    private var isScrolling = false
    private var disposed = false
    private lateinit var inertiaScrollHelper: InertiaScrollHelper
    private lateinit var detouchTimer: GuideTimer
    /**
     * The down came while the detouch timer was still running. A release while it still runs
     * returns the moment to live.
     */
    private var detouchPending = false
    /**
     * Makes the next detouch tick be swallowed once.
     */
    private var detouchBlocked = false
    private var transformTimer: GuideTimer? = null
    private var savedTransform: LandscapeTransform? = null
    private var firstTouch = true

    /**
     * Drops events after detach and events already consumed by someone else.
     */
    private val motionListener: ObjectEventListener<RsEvent> = object : ObjectEventListener<RsEvent> {
        override fun onEvent(value: RsEvent) {
            if (disposed) {
                return
            }
            if (value.consumed) {
                return
            }

            // Reading the type can throw IllegalArgumentException. The event text and the
            // exception are reported, and -1 matches no branch, so the event is ignored.
            val type: Int = try {
                value.type
            } catch (e: IllegalArgumentException) {
                CrashlyticsFacade.setString("e", value.toString())
                CrashlyticsFacade.recordException(e)
                -1
            }

            // Types without a branch, -1 included, are ignored.
            when (type) {
                0 -> {
                    receiveDownEvent(value)
                }

                1 -> {
                    receiveUpEvent(value)
                }

                2 -> {
                    receiveMoveEvent(value)
                }

                3 -> {
                    resetTouch()
                }

                5 -> {
                    receiveHoverEvent(value)
                }

                6 -> {
                    receivePointerUpEvent(value)
                }
            }
        }
    }

    /**
     * Offsets emitted by the helper, such as after startInertia on release, continue the time
     * scroll through scrollBy.
     */
    private val inertiaListener: ObjectEventListener<InertiaScrollHelper.ScrollEvent> =
        object : ObjectEventListener<InertiaScrollHelper.ScrollEvent> {
            override fun onEvent(value: InertiaScrollHelper.ScrollEvent) {
                scrollBy(value.offset)
            }
        }

    /**
     * Handles stage scroll events from the late GL event, after the stage's own handling.
     */
    private val momentListener: ObjectEventListener<RsScrollEvent> = object : ObjectEventListener<RsScrollEvent> {
        override fun onEvent(value: RsScrollEvent) {
            if (value.sourceEvent.target != stage) {
                return
            }
            if (disposed) {
                return
            }
            // Two pointers clear the block and the event itself is ignored.
            if (value.pointerCount == 2) {
                setInertiaBlocked(false)
                return
            }
            // More than one pointer, a locked landscape or an active transform turns the block
            // on. Only while blocked does the scroll pan the landscape, and the deltas are negated
            // to do so.
            if (value.motionEvent.getPointerCount() > 1 || landscapeLocked || transformActive) {
                if (!inertiaBlocked) {
                    setInertiaBlocked(true)
                }
            }
            if (!inertiaBlocked) {
                return
            }
            // Pans only when no time scroll or swipe is running. Any drag state is reset first, so
            // one gesture does not both pan and scroll time.
            if (!inertiaActive && !isScrolling) {
                if (touchStart != null) {
                    resetDragState()
                }
                panLandscape(-value.deltaX, -value.deltaY)
            }
        }
    }

    /**
     * Handles stage scale events from the early GL event. One pointer sets edgeLocked, two clear
     * it, and then the landscape zooms about centerX and the stage height.
     */
    private val stateListener: ObjectEventListener<RsScaleChangeEvent> =
        object : ObjectEventListener<RsScaleChangeEvent> {
            override fun onEvent(value: RsScaleChangeEvent) {
                if (disposed) {
                    return
                }
                if (value.sourceEvent.target != stage) {
                    return
                }
                when (value.pointerCount) {
                    1 -> {
                        setEdgeLocked(true)
                    }

                    2 -> {
                        setEdgeLocked(false)
                    }
                }
                if (inertiaActive || isScrolling) {
                    return
                }
                if (touchStart != null) {
                    resetDragState()
                }
                val scale = clampZoom(value.scale)
                zoomLandscape(scale, value.centerX, stage.height)
            }
        }

    private val detouchTimerListener: ObjectEventListener<GuideTimer> = object : ObjectEventListener<GuideTimer> {
        override fun onEvent(value: GuideTimer) {
            // detouchBlocked is set by a down during a scroll or swipe. The tick that follows is
            // swallowed.
            if (detouchBlocked) {
                detouchBlocked = false
                return
            }
            if (!touchActive) {
                fireTouchEnded()
            }
        }
    }

    /**
     * Ends the transform session when the 10-second transform timer fires.
     */
    private val transformTimerListener: ObjectEventListener<GuideTimer> = object : ObjectEventListener<GuideTimer> {
        override fun onEvent(value: GuideTimer) {
            setTransformActive(false)
        }
    }

    val stage: Stage
        get() = host.context.stage

    /**
     * Must run before the other methods, since the lateinit helper and detouch timer are created
     * here and used unchecked elsewhere.
     */
    fun attach() {
        inertiaScrollHelper = InertiaScrollHelper()
        inertiaScrollHelper.signal.add(inertiaListener)
        val timer: GuideTimer = GuideTimer(BuildFlags.getDetouchDelayMs().toLong(), 1)
        timer.onTick.add(detouchTimerListener)
        detouchTimer = timer
        stage.onMotion.add(motionListener)
        stage.lateGlEvent.add(momentListener)
        stage.earlyGlEvent.add(stateListener)
        // Posted so it runs later. markRestoreIfEnabled skips the flag if detach came first.
        Platform.getMainThreadController().postLater { markRestoreIfEnabled() }
    }

    /**
     * disposed is set first, so listener calls still in flight return early.
     */
    fun detach() {
        disposed = true
        inertiaScrollHelper.signal.remove(inertiaListener)
        inertiaScrollHelper.dispose()
        stage.lateGlEvent.remove(momentListener)
        stage.earlyGlEvent.remove(stateListener)
        stage.onMotion.remove(motionListener)
        detouchTimer.stop()
        val timer: GuideTimer? = transformTimer
        if (timer != null) {
            timer.onTick.remove(transformTimerListener)
            if (timer.isRunning()) {
                timer.stop()
            }
            transformTimer = null
        }
        // afterDetach is posted to the main thread and has an empty body.
        Platform.getMainThreadController().post { afterDetach() }
    }

    fun cancelDetouchAction() {
        transformTimer?.stop()
        setTransformActive(false)
    }

    /**
     * Stores the time at most once per 24 hours. For example, if the last store was 10 hours ago,
     * the value stays.
     */
    private fun recordSwipeTimestamp() {
        val now = TimeUtils.currentTimeMs()
        if (now - GeneralOptions.screenSwipeLastUseTimestamp > 86400000L) {
            GeneralOptions.screenSwipeLastUseTimestamp = now
        }
    }

    fun stopInertia() {
        inertiaScrollHelper.stop()
    }

    /**
     * Does nothing if the value is unchanged. Otherwise it creates the 10-second timer on first
     * use, restarts it and turns the transform on, for either value.
     */
    fun setTransformTimerRunning(active: Boolean) {
        if (isTimerRunning == active) {
            return
        }
        isTimerRunning = active
        var timer: GuideTimer? = transformTimer
        if (timer == null) {
            timer = GuideTimer(10000L, 1)
            timer.onTick.add(transformTimerListener)
            transformTimer = timer
        }
        timer.reset()
        timer.start()
        setTransformActive(true)
        // On the switch to false, a "manifest" source or a dirty landscape is applied. After the
        // first touch, the transform timer is also cancelled at once rather than left to expire.
        if (!active) {
            if (host.mode == "manifest" || host.isLandscapeDirty()) {
                host.applyCurrentMode()
            }
            if (!firstTouch) {
                cancelDetouchAction()
            }
        }
        onScrollChange.dispatch(null)
    }

    var isTimerRunning: Boolean = false
        private set

    /**
     * Acts only on a real change. Together with setEdgeLocked it routes through
     * updateTransformState, so the timer follows the OR of both flags.
     */
    private fun setInertiaBlocked(blocked: Boolean) {
        if (inertiaBlocked == blocked) {
            return
        }
        inertiaBlocked = blocked
        updateTransformState()
    }

    private fun setEdgeLocked(locked: Boolean) {
        if (edgeLocked == locked) {
            return
        }
        edgeLocked = locked
        updateTransformState()
    }

    private fun updateTransformState() {
        // For example, with edgeLocked false, setting inertiaBlocked turns the timer state on and
        // clearing it turns the state off again.
        setTransformTimerRunning(inertiaBlocked || edgeLocked)
    }

    /**
     * Clears the start point and dispatches an end signal only for flags that were set, so each
     * started drag or swipe ends at most once.
     */
    private fun resetDragState() {
        touchStart = null
        touchActive = false
        if (inertiaActive) {
            inertiaActive = false
            onPinchEnd.dispatch(null)
        }
        if (isScrolling) {
            isScrolling = false
            onDragEnd.dispatch(null)
        }
    }

    /**
     * Animates the model back to savedTransform before clearing the session.
     * setTransformActive(false) nulls savedTransform, so the order matters.
     */
    fun resetTransform() {
        transformTimer?.stop()
        host.landscape.model.startAnimation(this.savedTransform) {}
        setTransformActive(false)
    }

    fun setLandscapeLocked(locked: Boolean) {
        landscapeLocked = locked
    }

    /**
     * Takes a copy of userTransform when the session starts, so later pans leave the snapshot
     * unchanged. It is null if the model has no user transform.
     */
    fun setTransformActive(active: Boolean) {
        if (transformActive == active) {
            return
        }
        transformActive = active
        savedTransform = if (active) host.landscape.model.userTransform?.copy() else null
        onTransformChange.dispatch(null)
    }

    /**
     * Limits each scale event's factor to 0.9..1.1. For example, 1.25 becomes 1.1 and 0.5 becomes
     * 0.9.
     */
    private fun clampZoom(scale: Float): Float {
        if (scale < 0.9f) {
            return 0.9f
        }
        if (scale > 1.1f) {
            return 1.1f
        }
        return scale
    }

    /**
     * checkNotNull throws if the host has no landscape. The pan is applied only when the model has
     * a default transform.
     */
    private fun panLandscape(x: Float, y: Float) {
        val landscape: Landscape = checkNotNull(host.landscape)
        val model = landscape.model
        if (model.defaultTransform != null) {
            model.panBy(x, y)
        }
    }

    /**
     * The target scale is the current scale2 times the factor. For example, 2.0 with 1.1 zooms to
     * 2.2.
     */
    private fun zoomLandscape(scale: Float, centerX: Float, centerY: Float) {
        val landscape: Landscape = checkNotNull(host.landscape)
        val model = landscape.model
        if (model.defaultTransform != null) {
            model.zoomAt(model.scale2 * scale, centerX, centerY)
        }
    }

    private fun fireTouchEnded() {
        val event = Event("touchEnd")
        onTouchEnd.dispatch(event)
    }

    /**
     * Skipped for a rejected touch. Otherwise listeners of onMotionEnd can veto going live by
     * consuming the event.
     */
    private fun goLiveIfNeeded() {
        if (touchRejected) {
            return
        }
        val event = Event("motionEnd")
        onMotionEnd.dispatch(event)
        if (event.consumed) {
            return
        }
        val context = host.context
        val moments: MomentController = context.model.momentController
        moments.goLive()
    }

    private val isInteracting: Boolean
        get() = isScrolling || inertiaActive

    private fun afterDetach() {
    }

    private fun markRestoreIfEnabled() {
        if (disposed) {
            return
        }
        pendingRestore = true
    }

    /**
     * Clears all gesture flags. End signals are sent only through resetDragState, and only when a
     * start point existed. The helper is not cancelled for a rejected touch.
     */
    private fun resetTouch() {
        if (touchStart != null) {
            resetDragState()
        }
        touchStart = null
        touchActive = false
        inertiaActive = false
        isScrolling = false
        if (touchRejected) {
            return
        }
        inertiaScrollHelper.cancel()
    }

    /**
     * Records the point and stops inertia, then decides detouchPending from the timer's state
     * before restarting it.
     */
    private fun receiveDownEvent(action: RsEvent) {
        touchActive = true
        touchRejected = false
        val index: Int = action.type
        val x = action.getPointerX(index)
        val y = action.getPointerY(index)
        activePointerId = action.getPointerKind(0)
        lastTouchPoint = Vector2(x, y)
        touchStart = lastTouchPoint
        inertiaScrollHelper.stop()
        // A touch that comes while the detouch timer still runs is remembered for the release
        if (!(detouchPending || isScrolling || inertiaActive)) {
            detouchPending = detouchTimer.isRunning()
        } else {
            detouchBlocked = true
            detouchPending = false
        }
        inertiaScrollHelper.onTouchStart(action)
        if (detouchPending) {
            stopInertia()
        }
        // The restart comes after the isRunning check, so that check sees the timer of the
        // previous touch.
        detouchTimer.reset()
        detouchTimer.start()
        val queue = stage.renderQueue
        // A hit on an object outside the host rejects the whole touch. A touch with no hit is
        // kept.
        val anyDisplayObject: DisplayObject? = queue.hitTest(x, y)
        touchedObject = anyDisplayObject
        if (anyDisplayObject != null && !DisplayUtil.isDescendantOf(host, anyDisplayObject)) {
            touchStart = null
            touchRejected = true
            return
        }
        touchStart = Vector2(x, y)
        onTouchStart.dispatch(action)
    }

    /**
     * Ignored while rejected or while detouchPending, so a quick second touch does not scroll.
     */
    private fun receiveMoveEvent(action: RsEvent) {
        if (touchRejected) {
            return
        }
        if (detouchPending) {
            return
        }
        // -1 means the tracked pointer is not in this event.
        val index: Int = action.getPointerId(activePointerId)
        if (index == -1) {
            return
        }
        // An index not below the pointer count is reported and the event dropped rather than read.
        if (index >= action.getPointerCount()) {
            CrashlyticsFacade.setInt("index", index)
            CrashlyticsFacade.setInt("pointerCount", action.getPointerCount())
            CrashlyticsFacade.setInt("activePointerId", activePointerId)
            CrashlyticsFacade.recordException(IllegalStateException("unexpected pointer index"))
            return
        }
        val x: Float
        val y: Float
        try {
            x = action.getPointerX(index)
            y = action.getPointerY(index)
        } catch (e2: Exception) {
            val length = action.getPointerCount()
            if (DebugFlags.isDebug) {
                throw RuntimeException("""
    2, unexpected pointer index, index=$index, pointerCount=$length, e2...
    ${Log.getStackTraceString(e2)}
    """.trimIndent())
            }
            return
        }
        // Only one pointer whose kind at index 0 is 0 drives handleDrag. lastTouchPoint is updated
        // in every case.
        isSingleTouch = action.getPointerCount() == 1 && action.getPointerKind(0) == 0
        if (isSingleTouch) {
            handleDrag(action, x, y)
        }
        lastTouchPoint = Vector2(x, y)
    }

    private fun receiveHoverEvent(action: RsEvent) {
    }

    /**
     * When the lifted pointer matches the tracked one, touchStart is moved in place to the other
     * pointer. That is index 1 if the lifted index is 0, else index 0, so later deltas are
     * measured from it.
     */
    private fun receivePointerUpEvent(action: RsEvent) {
        if (touchRejected) {
            return
        }
        var pointerId: Int = action.getPointerId(action.getActionIndex())
        var oldStart: Vector2? = touchStart
        if (oldStart == null) {
            return
        }
        var kind: Int = action.getPointerKind(pointerId)
        if (activePointerId == kind) {
            if (action.getPointerCount() != 0) {
                var fallbackIndex: Int = 0
                if (pointerId == 0) {
                    fallbackIndex = 1
                }
                oldStart.values[0] = action.getPointerX(fallbackIndex)
                oldStart.values[1] = action.getPointerY(fallbackIndex)
                activePointerId = action.getPointerKind(fallbackIndex)
            }
        }
    }

    /**
     * Clearing inertiaBlocked may switch the transform timer state off. Inertia starts only after
     * a time scroll, and the signals come after the flags are cleared.
     */
    private fun receiveUpEvent(action: RsEvent) {
        if (touchRejected) {
            return
        }
        var scrolling: Boolean = false
        var swiping: Boolean = false
        inertiaScrollHelper.onTouchEnd()
        if (inertiaBlocked) {
            action.setDiagonalDrag(true)
            setInertiaBlocked(false)
        }
        touchActive = false
        if (edgeLocked) {
            action.setDiagonalDrag(true)
        }
        touchStart = null
        scrolling = isScrolling
        if (scrolling) {
            inertiaScrollHelper.startInertia()
            isScrolling = false
        }
        swiping = inertiaActive
        if (swiping) {
            inertiaActive = false
        }
        // Goes live only when the down came while the detouch timer ran and the timer still runs
        // at release.
        if (detouchPending) {
            if (detouchTimer.isRunning()) {
                detouchTimer.stop()
                goLiveIfNeeded()
            }
        }
        detouchPending = false
        touchStart = null
        if (scrolling) {
            onDragEnd.dispatch(null)
        }
        if (swiping) {
            inertiaActive = false
            onPinchEnd.dispatch(null)
        }
    }

    /**
     * RTL layouts reverse the direction. The thread controller is flushed right after the time
     * changes.
     */
    private fun scrollBy(offsetX: Float) {
        if (touchRejected) {
            return
        }
        shiftTime(if (Localizer.isRtl) -offsetX else offsetX)
        val threadController = stage.threadController
        threadController.flush()
    }

    private fun shiftTime(offset: Float) {
        val momentController: MomentController = host.context.model.momentController
        val moment: Moment = momentController.moment
        // One screen width of dragging moves the time by 5 hours
        val deltaMs = (offset / BuildFlags.getScreenWidth() * (3600000L * 5.0f).toLong()).toLong()
        // For example, 540 px on a 1080 px screen gives 0.5 * 18,000,000 = 9,000,000 ms, which is
        // 2.5 hours forward.
        val localTime = moment.localTime + deltaMs
        // A target more than 2 hours past now records the swipe use, posted to the main thread.
        if (localTime - TimeUtils.getLocalTimeNow(moment.timeZone) > 7200000L) {
            Platform.getMainThreadController().post { recordSwipeTimestamp() }
        }
        // The swipe stops at now, as the time bar does: a time at or before it returns to live.
        if (localTime <= TimeUtils.getLocalTimeNow(moment.timeZone)) {
            momentController.goLive()
            return
        }
        momentController.setInstantLocalTimeMs(localTime)
    }

    /**
     * Deltas are measured from touchStart. Once a gesture is set, the kind holds until release or
     * reset.
     */
    private fun handleDrag(action: RsEvent, x: Float, y: Float) {
        var endTouch: Boolean = false
        var isDiagonal: Boolean = false
        val oldStart: Vector2? = touchStart
        if (oldStart != null) {
            val deltaX: Float = x - oldStart.values[0]
            val deltaY: Float = y - oldStart.values[1]
            // When locked or in a transform session with a gesture already set, the finger pans
            // the landscape by the step since the last move, and the block is turned on.
            if ((landscapeLocked || transformActive) && isInteracting) {
                setInertiaBlocked(true)
                val lastTouch: Vector2 = checkNotNull(lastTouchPoint)
                val lastX: Float = lastTouch.values[0]
                val lastY: Float = lastTouch.values[1]
                panLandscape(x - lastX, y - lastY)
                return
            }
            // The gesture kind is decided once. A horizontal drag becomes a time scroll, and a
            // vertical move past the swipe threshold sets inertiaActive. Either one stops the
            // detouch timer.
            if (!landscapeLocked && !isScrolling && !inertiaActive) {
                isScrolling = action.isHorizontalDrag
                isDiagonal = deltaY > BuildFlags.getSwipeThreshold()
                inertiaActive = isDiagonal
                endTouch = isScrolling
                if (endTouch || isDiagonal) {
                    detouchTimer.stop()
                }
                // A drag up past the swipe threshold is told once as a swipe up and ends the touch.
                if (!isScrolling && deltaY < -BuildFlags.getSwipeThreshold()) {
                    touchStart = null
                    onSwipeUp.dispatch(null)
                    return
                }
            }
            // No time scroll runs during a transform session.
            if (transformActive) {
                return
            }
            if (isScrolling) {
                // Moving the start x keeps each deltaX step-wise. For example, start 100 and x 130
                // scroll 30, then x 150 scrolls 20.
                oldStart.values[0] = x
                scrollBy(deltaX)
                inertiaScrollHelper.onTouchMove(action)
            }
        }
        // Signals come after the gesture is set. onDragStart and onInertiaStart fire only on the
        // move that set it.
        val swiping: Boolean = inertiaActive
        if (oldStart == null) {
            return
        }
        if (endTouch) {
            onDragStart.dispatch(null)
        }
        if (isDiagonal) {
            onInertiaStart.dispatch(null)
        }
        if (swiping) {
            onPointerMove.dispatch(action)
        }
    }

    companion object

    /** A touch went down on the landscape. */
    val onTouchStart: MotionSignal<RsEvent> = MotionSignal<RsEvent>()

    /** A drag up on the landscape passed the swipe threshold. */
    val onSwipeUp: MotionSignal<Any?> = MotionSignal<Any?>()
}
