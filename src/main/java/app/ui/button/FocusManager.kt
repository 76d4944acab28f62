/*
 * Keeps the registered controllers and the one holding focus, and moves focus among them with the
 * directional key codes 19 to 22. onKeyEvent passes key presses to moveFocus, which compares
 * bounds in global coordinates and calls setFocusEnabled(true) on the closest visible item in that
 * direction. Except on the first press, moveFocus never writes focusedItem; setFocus does, turning
 * focus off on the old item and dispatching onFocusChanged. A left move that finds nothing
 * dispatches onEdgeReached.
 */
package app.ui.button

import math.MathUtils2
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.KeyEvent2
import rs.lib.mp.pixi.Rect2

open class FocusManager(private val host: ControlManager) {
    private var focusedItem: BaseController? = null
    private var onFocusChanged = Signal()
    private var onEdgeReached = Signal()
    /**
     * Order matters: the first entry gets focus when none is set, and equal distances keep the
     * earlier entry. The same item can be added twice.
     */
    private var items = ArrayList<BaseController>()

    // Moves focus to the nearest visible item in the direction of the key (19 up, 20 down, 21 left, 22 right).
    private fun moveFocus(direction: Int) {
        // With no registered items a key press does nothing, not even the edge signal.
        if (items.size == 0) {
            return
        }
        // With nothing focused, the first item takes focus whatever its visibility or the key, and
        // no search runs.
        val focused = focusedItem ?: run {
            val first = items[0]
            focusedItem = first
            first.setFocusEnabled(true)
            return
        }
        var dx = 0
        var dy = 0
        when (direction) {
            21 -> dx = -1
            22 -> dx = 1
            19 -> dy = -1
            20 -> dy = 1
        }

        // The focused item's local box (0, 0, width, height) is converted to global coordinates in
        // place, the same way each candidate is below.
        val focusedBounds = Rect2().apply {
            setBounds(0f, 0f, focused.width, focused.height)
            focused.rectLocalToGlobal(this, this)
        }

        val candidateBounds = Rect2()
        var bestDistance = Long.MAX_VALUE.toFloat()
        var bestCandidate: BaseController? = null

        for (candidate in items) {
            if (!candidate.isVisible || DisplayUtil.isDescendantOf(candidate, focused)) continue
            candidateBounds.setBounds(0f, 0f, candidate.width, candidate.height)
            candidate.rectLocalToGlobal(candidateBounds, candidateBounds)

            // Distance runs between the midpoints of facing edges, e.g. down goes from the focused
            // bottom-centre to the candidate top-centre. Items not in that direction, the focused
            // item included, get Long.MAX_VALUE, which the strict test below can never accept.
            val distance = when {
                dy == 1 && candidateBounds.y > focusedBounds.y ->
                    MathUtils2.distance(
                        focusedBounds.x + focusedBounds.width / 2,
                        focusedBounds.bottom,
                        candidateBounds.x + candidateBounds.width / 2,
                        candidateBounds.y
                    )
                dy == -1 && candidateBounds.bottom < focusedBounds.bottom ->
                    MathUtils2.distance(
                        focusedBounds.x + focusedBounds.width / 2,
                        focusedBounds.y,
                        candidateBounds.x + candidateBounds.width / 2,
                        candidateBounds.bottom
                    )
                // Right also requires the candidate's bottom to be below the focused top; left has
                // no such vertical check.
                dx == 1 && candidateBounds.x > focusedBounds.x &&
                    candidateBounds.bottom > focusedBounds.y ->
                    MathUtils2.distance(
                        focusedBounds.right,
                        focusedBounds.y + focusedBounds.height / 2,
                        candidateBounds.x,
                        candidateBounds.y + candidateBounds.height / 2
                    )
                dx == -1 && candidateBounds.right < focusedBounds.right ->
                    MathUtils2.distance(
                        focusedBounds.x,
                        focusedBounds.y + focusedBounds.height / 2,
                        candidateBounds.right,
                        candidateBounds.y + candidateBounds.height / 2
                    )
                else -> Long.MAX_VALUE.toFloat()
            }

            if (Math.abs(distance) < bestDistance) {
                bestDistance = Math.abs(distance)
                bestCandidate = candidate
            }
        }

        if (bestCandidate != null) {
            bestCandidate.setFocusEnabled(true)
            return
        }
        // Only a failed left move reports the edge; up, down and right fail silently.
        if (direction == 21) {
            notifyEdgeReached()
        }
    }

    /**
     * focusedItem is left as it is.
     */
    open fun clear() {
        items.clear()
    }

    fun setFocus(item: BaseController?) {
        val current = focusedItem
        if (current === item) {
            return
        }
        if (current != null) {
            // Cleared first so getFocusedItem() returns null while the old item drops focus;
            // onFocusChanged then fires even when the new item is null.
            focusedItem = null
            current.setFocusEnabled(false)
        }
        focusedItem = item
        onFocusChanged.dispatch()
    }

    fun getFocusedItem(): BaseController? = focusedItem

    /**
     * Moves the focus to the nearest item before the focused one.
     */
    fun focusPrevious() {
        moveFocus(21)
    }

    fun getOnFocusChanged(): Signal = onFocusChanged

    fun getOnEdgeReached(): Signal = onEdgeReached

    /**
     * Removal takes one occurrence and leaves focusedItem untouched.
     */
    fun registerItem(item: BaseController, register: Boolean) {
        if (register) {
            items.add(item)
            return
        }
        items.remove(item)
    }

    fun onKeyEvent(event: KeyEvent2): Boolean {
        val keyCode = event.keyCode
        // Only presses (action 0) of key codes 19 to 22 are consumed.
        if (event.getAction() == 0) {
            when (keyCode) {
                19, 20, 21, 22 -> {
                    moveFocus(keyCode)
                    // Consumed even if no item gained focus.
                    return true
                }
            }
        }
        return false
    }

    open fun notifyEdgeReached() {
        onEdgeReached.dispatch()
    }
}
