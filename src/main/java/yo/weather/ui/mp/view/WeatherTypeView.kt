/*
 * Inflates a row of selector, icon and text and switches it between a highlighted look (white bold
 * text, white-tinted icon) and its normal look. Focus sets the selector's selected state and
 * setHighLighted sets its activated state, so both can be on at once.
 */
package yo.weather.ui.mp.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import viewutil.TextViewUtil
import app.ui.alerts.ViewIds
import app.ui.alerts.LayoutIds

class WeatherTypeView(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    FrameLayout(context, attrs, defStyle) {
    /**
     * Captured from the inflated layout in init, before any highlight changes it;
     * updateHighlight(false) restores this value.
     */
    private var textColor = 0
    private var textValue: CharSequence = ""

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    init {
        inflate(context, LayoutIds.weather_type_view, this)
        // Focus only marks the selector; text and icon colors change only through setHighLighted.
        setOnFocusChangeListener { _, hasFocus -> selectorView.isSelected = hasFocus }
         textColor = textView.currentTextColor
        TextViewUtil.configure(textView, false)
    }

    @get:SuppressLint("WrongViewCast")
    private val selectorView: View
        get() = findViewById(ViewIds.selector)

    private val iconView: ImageView get() = findViewById(ViewIds.icon)

    @get:SuppressLint("WrongViewCast")
    private val textView: TextView
        get() = findViewById(ViewIds.text)

    private fun updateHighlight(on: Boolean) {
        if (on) {
            textView.setTextColor(Color.WHITE)
            textView.setTypeface(Typeface.DEFAULT_BOLD)
            iconView.setColorFilter(Color.WHITE)
        }
        else {
            textView.setTextColor(textColor)
            textView.setTypeface(Typeface.DEFAULT)
            // Color 0 is fully transparent, so the filter leaves the icon's own colors showing.
            iconView.setColorFilter(0)
        }
    }

    fun setHighLighted(value: Boolean) {
        selectorView.isActivated = value
        updateHighlight(value)
    }

    var iconResId: Int = 0
        set(value) {
            iconView.setImageResource(value)
            field = value
        }

    /**
     * Returns the last value assigned here, starting empty, not whatever text the inflated layout
     * holds.
     */
    var text: CharSequence
        get() =  textValue
        set(value) {
            textView.text = value
            textValue = value
        }
}
