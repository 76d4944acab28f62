package app.ui.button

/**
 * Sent when a kinetic scroller starts moving; tells whether a drag moved it.
 */
class ScrollEvent {
    private var dragging = false

    fun setDragging(value: Boolean) {
        dragging = value
    }

    fun isDragging(): Boolean = dragging
}
