package rs.lib.mp.pixi

import android.view.MotionEvent
import geom.Vector2

/**
 * Pointer event. Type 0 or 5 counts as down, 2 as move, and 1, 3 or 6 as up.
 */
abstract class RsEvent(
    val type: Int,
    val x: Float,
    val y: Float,
    private val timestamp: Long
) {
    /**
     * Set by a handler that took the event, so others leave it.
     */
    @JvmField
    var consumed = false

    /**
     * Must be assigned before reading, otherwise Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var nativeEvent: Any
    private var dragStart: Vector2? = null

    /**
     * Is set during dispatch.
     */
    private var horizontalDrag = false
    /**
     * Drag flags stay set once a gesture passes the threshold on an axis, and they are cleared on
     * the next down.
     */
    private var verticalDrag = false
    private var diagonalDrag = false

    /**
     * The object the event is propagating from.
     */
    @JvmField
    var target: DisplayObject? = null

    /**
     * set to `true` by a handler if the event should be propagated further to the parent
     */
    @JvmField
    var handled = false

    val isDown: Boolean get() = type == 0 || type == 5
    val isDragged: Boolean get() = horizontalDrag || verticalDrag || diagonalDrag
    val isHorizontalDrag: Boolean get() = horizontalDrag
    val isMove: Boolean get() = type == 2
    val isUp: Boolean get() = type == 1 || type == 3 || type == 6
    val isVerticalDrag: Boolean get() = verticalDrag
    /**
     * Index-based pointer access for multi-touch. Indices run from 0 to getPointerCount() - 1.
     */
    abstract fun getPointerId(index: Int): Int
    abstract fun getPointerCount(): Int
    abstract fun getPointerX(index: Int): Float
    abstract fun getPointerY(index: Int): Float
    abstract fun getActionIndex(): Int
    abstract fun getPointerKind(index: Int): Int

    fun setDragStart(dragStart: Vector2?) {
        this.dragStart = dragStart
    }

    fun setHorizontalDrag(horizontalDrag: Boolean) {
        this.horizontalDrag = horizontalDrag
    }

    fun setDiagonalDrag(diagonalDrag: Boolean) {
        this.diagonalDrag = diagonalDrag
    }

    fun setVerticalDrag(verticalDrag: Boolean) {
        this.verticalDrag = verticalDrag
    }

    companion object {
    }

    /**
     * The mouse buttons held, as the platform's event gives them; 0 for touch
     */
    fun getButton(): Int = if (this::nativeEvent.isInitialized) (nativeEvent as? MotionEvent)?.buttonState ?: 0 else 0
}
