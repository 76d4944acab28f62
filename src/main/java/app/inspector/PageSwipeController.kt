/*
 * Turns horizontal drags on a view into a scroll offset and, on release, snaps to a page clamped
 * to 0..pageCount-1. A press records the finger's x and the scroll at that moment. In mode 0,
 * moves shift the scroll by how far the finger has travelled, and a release runs snap. A settled
 * scroll equals startOffset minus page times pageStep, so page 0 sits at startOffset. onScroll
 * fires on every change of scrollX, and onPageChange fires only when the page changes. dispose
 * detaches the listener from the view.
 */
package app.inspector

import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RsEvent
import kotlin.math.roundToInt

/**
 * Scrolls a row of pages sideways as the finger drags over [view], and snaps to the nearest page
 * on release.
 */
class PageSwipeController(private val view: DisplayObject) {
    val onScroll = Signal()
    val onPageChange = Signal()
    var snapStep = 1
    private var mode = 0
    private var startOffset = 0f
    private var pageOffset = 0f
    private var pageWidth = 0f
    private var pageCount = 1
    private var currentPage = 0
    private var scrollX = 0f
    /**
     * NaN means no press is in progress, so moves and releases without a preceding press are
     * ignored.
     */
    private var downX = Float.NaN
    private var downScrollX = 0f

    private val motionListener = ObjectEventListener<RsEvent> { e ->
        when {
            e.isDown -> {
                downX = e.x
                downScrollX = scrollX
            }
            e.isMove -> if (!downX.isNaN() && mode == 0) setScrollX(downScrollX + e.x - downX)
            e.isUp -> if (!downX.isNaN()) {
                downX = Float.NaN
                snap()
            }
        }
    }

    init {
        view.onMotion.add(motionListener)
    }

    /**
     * Distance between the starts of two pages.
     */
    val pageStep: Float
        get() = pageWidth + pageOffset

    fun getScrollX(): Float = scrollX

    fun getCurrentPage(): Int = currentPage

    /**
     * 0 follows the finger; any other mode keeps the pages still.
     */
    fun setMode(value: Int) {
        mode = value
    }

    fun setStartOffset(value: Float) {
        startOffset = value
        setScrollX(startOffset - currentPage * pageStep)
    }

    fun setPageOffset(value: Float) {
        pageOffset = value
    }

    fun setPageWidth(value: Float) {
        pageWidth = value
        setScrollX(startOffset - currentPage * pageStep)
    }

    fun setPageCount(value: Int) {
        pageCount = value
    }

    fun setCurrentPage(value: Int) {
        setScrollX(startOffset - value * pageStep)
        if (currentPage == value) return
        currentPage = value
        onPageChange.dispatch(null)
    }

    fun dispose() {
        view.onMotion.remove(motionListener)
    }

    private fun setScrollX(value: Float) {
        if (scrollX == value) return
        scrollX = value
        onScroll.dispatch(null)
    }

    private fun snap() {
        if (pageStep <= 0f) return
        // With startOffset 0, scrollX -250, pageStep 100 and snapStep 2, the value is 2.5/2 =
        // 1.25, which rounds to 1 and gives page 2.
        val page = ((startOffset - scrollX) / pageStep / snapStep).roundToInt() * snapStep
        setCurrentPage(page.coerceIn(0, pageCount - 1))
    }
}
