/*
 * Drives a one-axis scroll offset over a row of equal cells separated by a gap, with dragging,
 * flinging, springing back and paging. Motion events from the attached view go through
 * motionListener to onDragStart, onDragMove and onDragEnd; dragging sets position directly with
 * rubber-band overscroll, and release starts the ticker, whose ticks run stepFling until the
 * position settles and a page index is derived. scrollToPosition, scrollToItem and scrollToPage
 * reuse the ticker with a pending target. Position is 0 at the start and grows more negative
 * towards the end; when reversed and Localizer.rtl both hold, the signs flip.
 */
package app.ui.button

import build.BuildFlags
import geom.Vector2
import i18n.Localizer
import core.Log
import core.Platform
import app.services.CrashlyticsFacade
import app.time.GuideTimer
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.RsEvent
import app.ui.button.VelocityTracker

class KineticScroller {
    private var edgeOffset = 0f
    private var pageIndex = 0
    private var view: DisplayContainer? = null
    private var dragging = false
    private var directionLocked = false
    private var dragStartPoint: Vector2? = null
    private var dragStartTime = 0L
    private var dragDeltaX = 0f
    private lateinit var dragStartContentPoint: Vector2
    private val velocityTracker = VelocityTracker()
    private var velocity = 0f
    private var springAcceleration = 0f
    private val ticker = GuideTimer(16)
    private var lastFrameTime = 0L
    /**
     * NaN means no requested target; stepFling then picks its own rest point.
     */
    private var pendingPosition = Float.NaN
    /**
     * Index requested through scrollToItem, or -1; stepFling uses it to decide whether to
     * recompute the page.
     */
    private var pendingIndex = -1
    private var reversedStartPosition = 0f
    private var reversedFirstIndex = 0
    private var notifyOnRelease = false
    private var startIndex: Int = -1
    /**
     * lastIndex and firstIndex bound where a fling may come to rest; onDragStart sets them from
     * the current position and swaps them in RTL.
     */
    private var lastIndex: Int = -1
    private var firstIndex: Int = -1
    @JvmField
    var rtl = false
    @JvmField
    var canDragUp = false
    @JvmField
    var canDragDown = false
    @JvmField
    var canDragLeft = false
    @JvmField
    var canDragRight = false
    @JvmField
    var reversed = false
    private var label: String? = null
    private var position = 0f
    private var cellSize = 0f
    @JvmField
    var visibleCount = 0
    private var flingThreshold = 0
    private var snapEnabled = true
    private var settling = false
    private var viewportSize = 0f
    private var startOffset = 0f
    private var gap = 0f
    /**
     * Largest distance overscroll can reach while dragging; 0 clamps hard at the bounds.
     */
    private var damping = 40f
    private var dragEnabled = true
    /**
     * Value 1 selects the vertical axis; any other value is horizontal.
     */
    private var orientation = 2

    private var horizontal = true

    private var itemCount = -1

    private var onDragStart = MotionSignal<Any?>()

    private val tickListener = object : ObjectEventListener<GuideTimer> {
        override fun onEvent(value: GuideTimer) {
            stepFling()
        }
    }

    init {
        ticker.tickSignal.add(tickListener)
    }

    private val motionListener = object : ObjectEventListener<RsEvent> {
        override fun onEvent(value: RsEvent) {
            // The listener is only added by attachView, which sets view first.
            val view = checkNotNull(view)
            if (!view.isVisible) {
                return
            }
            value.handled = rtl
            when {
                value.isDown -> onDragStart(value)
                value.isMove -> onDragMove(value)
                value.isUp -> onDragEnd()
            }
        }
    }

    @JvmField
    var onPositionChanged = MotionSignal<Any?>()
    @JvmField
    var onPageChanged = MotionSignal<Any?>()
    private var onDragCancelled = MotionSignal<Any?>()
    private var onStopped = MotionSignal<Any?>()

    // Advances the fling or spring animation by one timer tick and snaps to a page once it settles.
    private fun stepFling() {
        val rtlActive = reversed && Localizer.rtl
        val direction = if (rtlActive) 1 else -1
        val now = Platform.now()
        // lastFrameTime must be refreshed before the ticker starts, as onDragEnd and
        // scrollToPosition do, or the first step would use a stale interval.
        val deltaMs = now - lastFrameTime
        lastFrameTime = now
        var current = position
        var targetPosition = pendingPosition
        val hasPendingTarget = !targetPosition.isNaN()
        // A non-negative minimum means all content fits, so the only rest point is 0.
        val contentFits = getMinPosition() >= 0f
        if (contentFits) {
            targetPosition = 0f
        }
        var stopPosition = targetPosition
        var maxPosition = Float.NaN
        var forwardPosition = Float.NaN
        var reachedBoundary = false
        if (!hasPendingTarget && !contentFits) {
            // Without a target, the code weighs a forward point at lastIndex (not past
            // getMinPosition()) against a back point at firstIndex and takes the nearer. Example:
            // cell 100, gap 10, firstIndex 0, lastIndex 3, minimum -240, position -50: forward is
            // max(-330, -240) = -240, back is 0, and 50 < 190, so back wins and reachedBoundary is
            // set.
            targetPosition = max(-lastIndex * (cellSize + gap), getMinPosition())
            maxPosition = -max(firstIndex * (cellSize + gap), 0f)
            if (rtlActive) {
                maxPosition = min(firstIndex * (cellSize + gap), -getMinPosition())
                targetPosition = lastIndex * (cellSize + gap)
            }
            forwardPosition = targetPosition
            if (targetPosition.isNaN() || abs(current - maxPosition) < abs(current - targetPosition)) {
                reachedBoundary = true
                targetPosition = maxPosition
            }
        }
        val distance = targetPosition - current
        // True when the content fits, or when the chosen point is the list's own first or last
        // item and the position has overscrolled past it; settling then forces the spring even
        // with snapping off.
        val boundaryBlocked = contentFits ||
            (reachedBoundary &&
                ((!rtlActive && firstIndex == 0) || (rtlActive && firstIndex == itemCount - 1)) &&
                distance < 0f
            ) || (!reachedBoundary &&
                ((!rtlActive && lastIndex == itemCount - 1) || (rtlActive && lastIndex == 0)) &&
                distance > 0f
            )
        if (boundaryBlocked) {
            settling = true
        }
        // With no target, no settling and snapping off, the fling decays by 10% per tick;
        // otherwise a spring proportional to the remaining distance accelerates velocity toward
        // the target.
        if (!hasPendingTarget && !settling && !snapEnabled) {
            velocity *= 0.9f
            if (abs(velocity) < 0.0001) {
                velocity = 0f
            }
        } else {
            springAcceleration = distance * 4.0E-5f / BuildFlags.timeScale()
            velocity += springAcceleration * deltaMs
        }
        val deltaPosition = velocity * BuildFlags.timeScale() * deltaMs
        var finished = velocity == 0f && springAcceleration == 0f
        // Without a target, the stop point follows the travel direction; at zero velocity it stays
        // NaN and the crossing test below never passes.
        if (stopPosition.isNaN()) {
            if (!forwardPosition.isNaN() && velocity < 0f) {
                stopPosition = forwardPosition
            }
            if (!maxPosition.isNaN() && velocity > 0f) {
                stopPosition = maxPosition
            }
        }
        val nextPosition = current + deltaPosition
        setPosition(nextPosition)
        // Reaching or passing the stop point in the direction of travel ends the animation and
        // pins the position on it.
        if (if (deltaPosition >= 0f) nextPosition >= stopPosition else nextPosition <= stopPosition) {
            finished = true
            current = stopPosition
        }
        if (!finished) {
            return
        }
        settling = false
        ticker.stop()
        setPosition(current)
        springAcceleration = 0f
        velocity = 0f
        // && binds tighter than ||, so the page is recomputed after every self-chosen stop, but
        // after a requested target only when one cell is visible and the target came from
        // scrollToItem.
        val shouldUpdatePage = visibleCount == 1 && pendingIndex != -1 || pendingPosition.isNaN()
        if (shouldUpdatePage) {
            // Adding 0.99 before flooring rounds any fraction above 0.01 up: with cell plus gap
            // 110 and direction -1, position -220 gives page 2 and -231 gives page 3. setPageIndex
            // may then snap the position again.
            val computedPage = floor(direction * current / (cellSize + gap) + 0.99).toInt()
            if (pageIndex != computedPage) {
                setPageIndex(computedPage)
            }
        }
        pendingIndex = -1
        pendingPosition = Float.NaN
        onStopped.dispatch(null)
    }

    /**
     * E.g. 5 cells of 100 with gap 10 span 5 * 110 - 10 = 540.
     */
    private val contentLength: Float
        get() = itemCount * (cellSize + gap) - gap

    private fun onDragMove(event: RsEvent) {
        val rtlActive = reversed && Localizer.rtl
        if (dragging) {
            // While a drag is active the event is marked unhandled, overriding the rtl value set
            // by motionListener.
            event.handled = false
        }
        val view = checkNotNull(view)
        // Moves before a down event, or after release, are ignored.
        val startPoint = dragStartPoint ?: return
        velocityTracker.add(event)
        // Coordinates are swapped for vertical scrolling, so deltaX always runs along the scroll
        // axis and deltaY across it.
        val primary = if (horizontal) event.x else event.y
        val secondary = if (horizontal) event.y else event.x
        val deltaX = primary - startPoint.toArray()[0]
        val deltaY = secondary - startPoint.toArray()[1]
        dragDeltaX = deltaX
        val deltaPast = abs(deltaX) > BuildFlags.dragThreshold()
        if (abs(deltaY) > BuildFlags.dragThreshold()) {
            // Only re-evaluated once cross-axis movement passes the threshold; while set, no drag
            // can start.
            directionLocked = deltaY < 0f && !canDragUp || deltaY > 0f && !canDragDown
        }
        val shouldStartDrag = deltaPast && (deltaX < 0f && !canDragLeft || deltaX > 0f && !canDragRight)
        if (!directionLocked && dragEnabled) {
            if (shouldStartDrag && !dragging) {
                dragging = true
                view.dragged()
                val scrollEvent = ScrollEvent()
                scrollEvent.setDragging(true)
                onDragStart.dispatch(scrollEvent)
            }
        }
        // Once begun, dragging stays on until onDragEnd.
        if (!dragging) {
            return
        }
        val startPosition = dragStartContentPoint.toArray()[0] + deltaX
        var rawPosition = getMinPosition()
        var clampedPosition = startPosition
        var maxPosition = 0f
        // Normal mode allows getMinPosition() to 0; in RTL the range becomes 0 to
        // -getMinPosition().
        if (rtlActive) {
            reversedStartPosition = rawPosition
            maxPosition = -rawPosition
            rawPosition = 0f
        }
        // Overscroll past either bound is eased: with damping 40, 40 units beyond the bound shows
        // as about 25.3, and no finger travel goes past 40.
        if (clampedPosition > maxPosition) {
            val overscroll = clampedPosition - maxPosition
            val damping = damping
            clampedPosition = if (damping != 0f) {
                maxPosition + computeEasedDistance(overscroll, damping)
            } else {
                maxPosition
            }
        }
        if (clampedPosition < rawPosition) {
            val overscroll = rawPosition - clampedPosition
            val damping = damping
            clampedPosition = if (damping != 0f) {
                rawPosition - computeEasedDistance(overscroll, damping)
            } else {
                rawPosition
            }
        }
        setPosition(clampedPosition)
    }

    private fun onDragStart(event: RsEvent) {
        val rtlActive = reversed && Localizer.rtl
        val direction = if (rtlActive) 1 else -1
        directionLocked = false
        // If a fling is still running, the touch catches it: dragging is true at once, so moves
        // scroll without the threshold, and the previous index range is kept.
        dragging = ticker.isRunning
        ticker.stop()
        dragStartPoint = Vector2(
            if (horizontal) event.x else event.y,
            if (horizontal) event.y else event.x
        )
        dragStartContentPoint = Vector2(position, 0f)
        dragStartTime = Platform.now()
        velocityTracker.start(event)
        if (!dragging) {
            // Example with cell plus gap 110, visibleCount 2, itemCount 5 and position -220: index
            // 2, lastIndex min(4, 4) = 4, firstIndex max(0, 0) = 0.
            val floatIndex = direction * position / (cellSize + gap) + 0.99f
            val computedIndex = floor(floatIndex.toDouble()).toInt()
            startIndex = computedIndex
            lastIndex = min(visibleCount + computedIndex, itemCount - 1)
            val offset = max(computedIndex - visibleCount, 0)
            firstIndex = offset
            if (rtlActive) {
                reversedFirstIndex = offset
                firstIndex = lastIndex
                lastIndex = offset
            }
        }
    }

    private fun onDragEnd() {
        velocityTracker.stop()
        dragStartPoint = null
        // A touch that never became a drag ends here without starting the ticker.
        if (!dragging) {
            if (notifyOnRelease) {
                onDragCancelled.dispatch(null)
            }
            return
        }
        dragging = false
        directionLocked = false
        lastFrameTime = Platform.now()
        val visibleLength = visibleCount * (cellSize + gap) / 2
        val dragDuration = Platform.now() - dragStartTime
        Log.i("dragMs=" + dragDuration)
        settling = false
        velocity = 0f
        // Velocity comes from the tracker only when the drag lasted longer than flingThreshold; a
        // shorter drag starts the ticker with zero velocity.
        if (dragDuration > flingThreshold) {
            velocity = velocityTracker.computeVelocity()
            val minVelocity = (visibleLength * 2.5f / 322.0f) / BuildFlags.timeScale()
            // Small non-zero velocities are raised to a minimum with the same sign: with
            // visibleCount 2 and cell plus gap 110, visibleLength is 110 and the minimum is 110 *
            // 2.5 / 322 ≈ 0.854 divided by BuildFlags.timeScale().
            if (abs(velocity) < minVelocity && abs(velocity) > 0.001) {
                velocity = minVelocity * if (velocity > 0f) 1 else -1
            }
        }
        ticker.start()
    }

    /**
     * Falls back to one cell when no viewport size has been set.
     */
    private val viewportLength: Float
        get() = if (viewportSize == 0f) cellSize else viewportSize

    // Rubber-band overscroll: approaches the damping value as the distance grows.
    private fun computeEasedDistance(distance: Float, damping: Float): Float =
        ((1 - exp((-abs(distance) / damping).toDouble())) * damping).toFloat()

    fun setItemCount(value: Int) {
        if (itemCount == value) {
            return
        }
        itemCount = value
    }

    fun setCellSize(value: Float) {
        if (cellSize == value) {
            return
        }
        cellSize = value
    }

    fun setStartOffset(value: Float) {
        if (startOffset == value) {
            return
        }
        startOffset = value
    }

    fun setFlingThreshold(value: Int) {
        flingThreshold = value
    }

    fun setLabel(value: String?) {
        label = value
    }

    fun setOrientation(value: Int) {
        if (orientation == value) {
            return
        }
        orientation = value
        // The velocity tracker receives the same orientation value.
        horizontal = value != 1
        velocityTracker.setOrientation(value)
    }

    fun setViewportSize(value: Float) {
        if (viewportSize == value) {
            return
        }
        viewportSize = value
    }

    /**
     * onPositionChanged fires only when the value actually changes.
     */
    fun setPosition(value: Float) {
        if (position == value) {
            return
        }
        position = value
        onPositionChanged.dispatch(null)
    }

    fun setPageIndex(value: Int) {
        if (pageIndex == value) {
            return
        }
        pageIndex = value
        // With cellSize 0 the page is recorded without moving the position.
        if (cellSize != 0f) {
            snapToPage()
        }
        onPageChanged.dispatch(null)
    }

    fun setGap(value: Float) {
        if (gap == value) {
            return
        }
        gap = value
    }

    fun setDamping(value: Float) {
        if (damping == value) {
            return
        }
        damping = value
    }

    fun setSnapEnabled(value: Boolean) {
        snapEnabled = value
    }

    fun attachView(view: DisplayContainer) {
        this.view = view
        view.onMotion.add(motionListener)
    }

    fun detachView() {
        val view = this.view ?: return
        view.onMotion.remove(motionListener)
    }

    /**
     * pageIndex counts cells here: index 0 or less pins to 0, and any index at or past itemCount -
     * visibleCount pins to the last full view plus startOffset. Example: itemCount 5, visibleCount
     * 2, pageIndex 4 gives offset 3, so position -330 + startOffset in normal mode.
     */
    fun snapToPage() {
        if (!snapEnabled) {
            return
        }
        val direction = if (reversed && Localizer.rtl) 1 else -1
        var pageOffset = pageIndex.toFloat()
        edgeOffset = 0f
        if (pageIndex <= 0) {
            edgeOffset = 0f
            pageOffset = 0f
        } else if (pageIndex >= itemCount - visibleCount) {
            pageOffset = (itemCount - visibleCount).toFloat()
            edgeOffset = startOffset
        }
        setPosition(direction * max(0f, pageOffset * (cellSize + gap)) + edgeOffset)
    }

    /**
     * The view reference itself is kept, but isListening() turns false.
     */
    fun dispose() {
        ticker.tickSignal.remove(tickListener)
        ticker.stop()
        detachView()
    }

    /**
     * Returns -1 when the cell starts before the viewport, 1 when it ends past it, 0 when fully
     * inside. Example: position -220, cell 100, gap 10, viewport 300: cell 1 at -110 gives -1,
     * cell 3 at 110 gives 0, cell 4 at 220 ends at 320 and gives 1.
     */
    fun isCellInsideView(cellIndex: Float): Float {
        val rtlActive = reversed && Localizer.rtl
        val viewportSize = viewportLength
        // -1 is reported to the crash reporter and treated as inside.
        if (cellIndex == -1f) {
            CrashlyticsFacade.reporter.recordException(IllegalStateException("isCellInsideView(), cellIndex is -1"))
            return 0f
        }
        var localPosition = position + (cellSize + gap) * cellIndex
        if (rtlActive) {
            // In RTL cells are placed from the far end of the viewport.
            localPosition = position + viewportSize - (cellIndex + 1) * (gap + cellSize)
        }
        return when {
            localPosition < 0f -> -1f
            localPosition + cellSize > viewportSize -> 1f
            else -> 0f
        }
    }

    fun getCellSize(): Float = cellSize

    /**
     * Most negative allowed position, or 0 when everything fits: viewport 300 and content 540 give
     * -240.
     */
    fun getMinPosition(): Float = min(0f, viewportLength - contentLength)

    fun getOnStopped() = onStopped

    fun getOnDragStart() = onDragStart

    fun getPosition() = position

    fun getPageIndex() = pageIndex

    fun getVelocity() = velocity

    fun isDragging() = dragging

    fun isListening(): Boolean {
        val view = view
        return view?.onMotion?.contains(motionListener) == true
    }

    /**
     * The target is not clamped here; stepFling replaces it with 0 when the content fits. The
     * event reports dragging true only when scrollToItem has set pendingIndex.
     */
    fun scrollToPosition(value: Float) {
        pendingPosition = value
        velocity = 0f
        lastFrameTime = Platform.now()
        ticker.start()
        val event = ScrollEvent()
        event.setDragging(pendingIndex != -1)
        onDragStart.dispatch(event)
    }

    fun scrollToItem(index: Int) {
        val rtlActive = reversed && Localizer.rtl
        val viewportSize = viewportLength
        val itemLength = cellSize
        // Inner items get half a cell of margin on the side they overflow; the first and last item
        // align flush.
        val edgePadding = if (index != 0 && index != itemCount - 1) itemLength / 2 else 0f
        var itemPosition = position + index * (itemLength + gap)
        if (rtlActive) {
            itemPosition = position + viewportSize - (index + 1) * (itemLength + gap)
        }
        // How far the item plus margin sticks out, positive past the end, negative before the
        // start. Example: position 0, cell 100, gap 10, viewport 300, index 2: 220 + 100 + 50 -
        // 300 = 70, so the target is -70.
        val overflow = when {
            itemPosition + itemLength + edgePadding > viewportSize ->
                itemPosition + itemLength + edgePadding - viewportSize
            itemPosition - edgePadding < 0f -> itemPosition - edgePadding
            else -> 0f
        }
        pendingIndex = index
        scrollToPosition(position - overflow)
    }

    fun scrollToPage(index: Int) {
        // The page's first item is the page index times visibleCount.
        scrollToItem(index * visibleCount)
    }

    fun setDragEnabled(value: Boolean) {
        dragEnabled = value
    }
}
