package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import rs.lib.mp.event.MotionSignal

/**
 * Lies over the map and takes the gestures that [touchInterceptor] claims on their first touch;
 * such a gesture never reaches the map, and its last touch is passed to [onInterceptedTouch].
 */
class MapTouchInterceptView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    var touchInterceptor: ((MotionEvent) -> Boolean)? = null

    val onInterceptedTouch = MotionSignal<MotionEvent>()

    private var isIntercepting = false

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            isIntercepting = touchInterceptor?.invoke(ev) == true
        }
        return isIntercepting
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isIntercepting) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_UP -> {
                isIntercepting = false
                onInterceptedTouch.dispatch(event)
            }
            MotionEvent.ACTION_CANCEL -> isIntercepting = false
        }
        return true
    }
}
