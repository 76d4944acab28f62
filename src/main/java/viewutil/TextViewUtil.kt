package viewutil

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * Small helpers on Android views
 */
object TextViewUtil {
    /**
     * Shown, or gone from the layout
     */
    @JvmStatic
    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    @JvmStatic
    fun setShown(view: View, shown: Boolean) = setVisible(view, shown)

    @JvmStatic
    fun isVisible(view: View): Boolean = view.visibility == View.VISIBLE

    /**
     * Runs [action] once the view has been laid out: now if it has been already.
     */
    @JvmStatic
    fun doOnLayout(view: View, action: (View) -> Unit) {
        if (view.isLaidOut && !view.isLayoutRequested) {
            action(view)
            return
        }
        view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
                v.removeOnLayoutChangeListener(this)
                action(v)
            }
        })
    }

    @JvmStatic
    fun layoutInflater(parent: View): LayoutInflater = LayoutInflater.from(parent.context)

    @JvmStatic
    fun getLayoutInflater(parent: View): LayoutInflater = layoutInflater(parent)

    @JvmStatic
    fun inflaterFor(parent: View): LayoutInflater = layoutInflater(parent)

    @JvmStatic
    fun inflaterOf(parent: View): LayoutInflater = layoutInflater(parent)

    @JvmStatic
    fun drawableFor(view: View, resId: Int): Drawable? = ContextCompat.getDrawable(view.context, resId)

    @JvmStatic
    fun getTintedDrawable(view: View, resId: Int): Drawable? = drawableFor(view, resId)

    /**
     * Whether the text is shown in capitals
     */
    @JvmStatic
    fun configure(textView: TextView, allCaps: Boolean) {
        textView.isAllCaps = allCaps
    }

    /**
     * A tinted view is activated, so that its state list shows the tint.
     */
    @JvmStatic
    fun applyTint(view: View, tinted: Boolean) {
        view.isActivated = tinted
    }

    /**
     * Runs [action] once, after the view's next layout pass.
     */
    @JvmStatic
    fun doOnGlobalLayout(view: View, action: () -> Unit) {
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                action()
            }
        })
    }
}

fun View.setVisible(visible: Boolean) = TextViewUtil.setVisible(this, visible)
