/*
 * Lays out a square 48 dp play button and the timeline in one horizontal row. The timeline has
 * zero width with weight 1, so it takes all the width the button leaves. The getters hand both
 * children to the code that wires them.
 */
package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import display.WidgetSizeUtils

/**
 * The radar's bottom bar: a play button (shown in landscape) beside the timeline.
 */
class RadarTimeControlBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val playButton = RadarPlayButton(context)
    private val timeLineSeekBar = TimeLineSeekBar(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val size = WidgetSizeUtils.dpToPxInt(context, 48)
        addView(playButton, LayoutParams(size, size))
        addView(timeLineSeekBar, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    fun getTimeLineSeekBar(): TimeLineSeekBar = timeLineSeekBar

    fun getPlayButton(): RadarPlayButton = playButton

    /**
     * GONE rather than INVISIBLE frees the button's space, so the timeline then spans the whole
     * bar.
     */
    fun setPlayVisible(visible: Boolean) {
        playButton.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
