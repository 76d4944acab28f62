/*
 * Two-line setting row with a title above a summary, inflated from a shared layout into a vertical
 * LinearLayout. Whether the summary shows comes from a styled boolean attribute that defaults to
 * visible. Callers can change that and both texts later.
 */
package yo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import common.CommonIds
import common.CommonLayouts
import common.CommonStyleable

class PropertyView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Set during construction by initViews; only this class can reassign it, so outside code only
     * reads it.
     */
    lateinit var summary: TextView
        private set
    lateinit var title: TextView
        private set

    init {
        initViews(attrs, defStyleAttr)
    }


    private fun initViews(attrs: AttributeSet?, defStyleAttr: Int) {
        orientation = VERTICAL
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(CommonLayouts.property_view, this, true)

        title = findViewById(CommonIds.title)
        summary = findViewById(CommonIds.summary)

        // The boolean is copied out before recycle, because a TypedArray must not be read after it
        // is recycled.
        val a = context.obtainStyledAttributes(attrs, CommonStyleable.property_attrs, defStyleAttr, 0)
        val isSummaryVisible = a.getBoolean(CommonStyleable.property_summary_visible, true)
        a.recycle()
        setSummaryVisible(isSummaryVisible)
    }


    fun setSummary(sequence: CharSequence?) {
        summary.text = sequence
    }

    fun setSummaryVisible(isVisible: Boolean) {
        summary.visibility = if (isVisible) VISIBLE else GONE
    }

    fun setTitle(sequence: CharSequence?) {
        title.text = sequence
    }

    /**
     * Keeps the current left and right padding and applies the same value to top and bottom.
     */
    fun setTopBottomPadding(padding: Int) {
        setPadding(paddingLeft, padding, paddingRight, padding)
    }
}
