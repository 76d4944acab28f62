/*
 * Clickable settings row that pairs a PropertyView with a SwitchCompat, both inflated from one
 * layout. Clicking anywhere on the row flips the switch. Change listeners attach to the switch
 * directly, so they see clicks and programmatic changes alike. Enabled state, title and summary
 * are passed on to the inner views.
 */
package yo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.FrameLayout
import androidx.appcompat.widget.SwitchCompat
import common.CommonIds
import common.CommonLayouts
import common.CommonStyleable
import viewutil.TextViewUtil

class YoSwitch @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Looked up by id on every access instead of being cached, so each use walks the view tree.
     */
    private val propertyView: PropertyView
        get() = findViewById(CommonIds.property_view)

    private val toggle: SwitchCompat
        get() = findViewById(CommonIds.toggle)

    init {
        initViews(attrs, defStyleAttr)
    }

    private fun initViews(attrs: AttributeSet?, defStyleAttr: Int) {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        layoutInflater.inflate(CommonLayouts.yo_switch, this, true)

        val a = context.obtainStyledAttributes(attrs, CommonStyleable.property_attrs, defStyleAttr, 0)
        val isSummaryVisible = a.getBoolean(CommonStyleable.switch_summary_visible, true)
        a.recycle()

        propertyView.setSummaryVisible(isSummaryVisible)

        // The whole frame handles clicks, so tapping the title or summary also toggles the switch.
        setOnClickListener { onClickToggle(it) }
    }

    private fun onClickToggle(view: View) {
        toggle.isChecked = !toggle.isChecked
    }

    val isChecked2: Boolean
        get() = toggle.isChecked

    /**
     * The switch fires the checked-change listener only when the state actually changes, the same
     * as a click.
     */
    fun setChecked(checked: Boolean) {
        toggle.isChecked = checked
    }

    /**
     * Passed on to the children, because setting a parent's enabled flag does not change theirs.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        toggle.isEnabled = enabled
        propertyView.isEnabled = enabled
    }

    fun setOnCheckedChangeListener(listener: CompoundButton.OnCheckedChangeListener?) {
        toggle.setOnCheckedChangeListener(listener)
    }

    fun setSummary(sequence: CharSequence?) {
        propertyView.setSummary(sequence)
        // A null summary also hides the summary view, overriding the visibility set from
        // attributes; a non-null one shows it again.
        TextViewUtil.setVisible(propertyView.summary, sequence != null)
    }

    fun setText(sequence: CharSequence?) {
        propertyView.setTitle(sequence)
    }
}
