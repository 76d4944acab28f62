/*
 * Progress overlay showing a message and an optional cancel button. It consumes every touch except
 * those on the cancel button, so the views beneath cannot be reached while it is shown. Pressing
 * cancel dispatches on callbacks with no payload. Detaching from the window drops all callback
 * listeners.
 */
package yo.ui.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import common.CommonIds
import common.CommonLayouts
import theme.Palette
import i18n.Localizer
import rs.lib.mp.event.Signal

class ProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr), View.OnTouchListener {
    private var cancelButton: Button
    private var messageView: TextView

    @JvmField
    var callbacks = Signal()

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(CommonLayouts.progress_view, this, true)
        setOnTouchListener(this)
        setBackgroundColor(ContextCompat.getColor(context, Palette.progress_background))
        messageView = findViewById(CommonIds.progress_text)
        cancelButton = findViewById(CommonIds.cancel_button)
        cancelButton.text = Localizer.localize("Cancel")
        cancelButton.isClickable = true
        cancelButton.setOnClickListener { onCancelClicked(it) }
    }

    private fun onCancelClicked(view: View?) {
        callbacks.dispatch(null)
    }

    private fun onBackgroundClicked(view: View?) {
        callbacks.dispatch(null)
    }

    /**
     * Returning true makes the overlay consume any touch that reaches it, including touches its
     * children ignore.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        return true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        callbacks.removeAll()
    }

    private fun isEventInCancelButton(ev: MotionEvent): Boolean {
        // Reuses the single visibleRect field instead of allocating a Rect on every intercepted
        // event.
        val rect = visibleRect
        cancelButton.getGlobalVisibleRect(rect)
        // The global visible rect is relative to the window; shift it by the window's position
        // on screen so it shares the space of rawX and rawY, which are screen coordinates.
        val origin = IntArray(2)
        cancelButton.rootView.getLocationOnScreen(origin)
        rect.offset(origin[0], origin[1])
        return rect.contains(ev.rawX.toInt(), ev.rawY.toInt())
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // intercept all touches outside cancel button
        return !isEventInCancelButton(ev)
    }

    /**
     * Registered on itself in init, so touches delivered through the listener path are swallowed
     * as well.
     */
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        // consume all touch events
        return true
    }

    private val visibleRect: Rect = Rect()

    /**
     * Hiding uses GONE, which also removes the button's space from the layout; in both states a
     * click still dispatches the same null signal.
     */
    fun setCancelable(value: Boolean) {
        cancelButton.visibility = if (value) VISIBLE else GONE
        cancelButton.setOnClickListener { onBackgroundClicked(it) }
    }

    fun setText(value: String?) {
        messageView.text = value
    }
}
