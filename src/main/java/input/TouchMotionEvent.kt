package input

import android.view.MotionEvent
import rs.lib.mp.pixi.RsEvent

/**
 * A touch of the screen as the display tree takes it: the type is the masked action of the
 * Android event (0 down, 1 up, 2 move, 3 cancel, 5 and 6 another pointer down and up).
 */
class TouchMotionEvent(event: MotionEvent, timestamp: Long) : RsEvent(event.actionMasked, event.x, event.y, timestamp) {
    init {
        nativeEvent = event
    }

    private val event: MotionEvent get() = nativeEvent as MotionEvent

    /** The index of the pointer whose id is [index], -1 when it is not down (TouchScrollController). */
    override fun getPointerId(index: Int): Int = event.findPointerIndex(index)

    override fun getPointerCount(): Int = event.pointerCount

    override fun getPointerX(index: Int): Float = event.getX(index)

    override fun getPointerY(index: Int): Float = event.getY(index)

    override fun getActionIndex(): Int = event.actionIndex

    /** The id of the pointer at [index]. */
    override fun getPointerKind(index: Int): Int = event.getPointerId(index)
}
