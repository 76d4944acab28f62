package yo.radar.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import display.WidgetSizeUtils
import i18n.DateFormatter
import i18n.Localizer
import rs.lib.mp.event.MotionSignal
import timeline.TimeLineItem
import kotlin.math.roundToInt

/**
 * The radar timeline: a label, a seek bar over the frames and the weather strip. The label tells
 * the load state, or the selected frame's time once loaded; a tap on an error label retries.
 */
class TimeLineSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    enum class State {
        LOADING,
        LOADING_WEATHER,
        LOADED,
        ERROR,
        ERROR_LOADING_WEATHER,
    }

    interface ProgressChangeListener {
        fun onProgressChanged(seekBar: SeekBar, value: Int, isTouchChange: Boolean)

        fun onStartTrackingTouch(seekBar: SeekBar)

        fun onStopTrackingTouch(seekBar: SeekBar)
    }

    val onRetry = MotionSignal<Unit>()
    val onWeatherRetry = MotionSignal<Unit>()

    /**
     * The time zone of the frame labels, in hours.
     */
    var timeZone = 0f

    private val label = TextView(context)
    private val seekBar = SeekBar(context)
    private val weatherCellsBar = WeatherCellsBar(context)
    private var items: List<TimeLineItem> = emptyList()
    private var state = State.LOADING
    private var listener: ProgressChangeListener? = null
    private var dragTouch = false

    init {
        orientation = VERTICAL
        addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(seekBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(weatherCellsBar, LayoutParams(LayoutParams.MATCH_PARENT, WidgetSizeUtils.dpToPxInt(context, 8)))
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                updateLabel()
                listener?.onProgressChanged(seekBar, progress, fromUser || dragTouch)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                listener?.onStartTrackingTouch(seekBar)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                listener?.onStopTrackingTouch(seekBar)
            }
        })
        label.setOnClickListener {
            when (state) {
                State.ERROR -> onRetry.dispatch(Unit)
                State.ERROR_LOADING_WEATHER -> onWeatherRetry.dispatch(Unit)
                else -> {}
            }
        }
        setState(State.LOADING)
    }

    private fun updateLabel() {
        label.text = when (state) {
            State.LOADING -> Localizer.translate("Loading...")
            State.LOADING_WEATHER -> Localizer.translate("Loading weather...")
            State.ERROR -> Localizer.translate("Network error") + ". " + Localizer.translate("Retry")
            State.ERROR_LOADING_WEATHER -> Localizer.translate("Weather loading error") + ". " + Localizer.translate("Retry")
            State.LOADED -> items.getOrNull(seekBar.progress)?.label ?: ""
        }
    }

    fun getSeekBarWithLabel(): SeekBar = seekBar

    fun getWeatherCellsBar(): WeatherCellsBar = weatherCellsBar

    fun setState(state: State) {
        this.state = state
        seekBar.isEnabled = state == State.LOADED || state == State.LOADING_WEATHER || state == State.ERROR_LOADING_WEATHER
        updateLabel()
    }

    fun setValues(items: List<TimeLineItem>) {
        this.items = items
        updateLabel()
    }

    fun setMax(max: Int) {
        seekBar.max = max
    }

    fun setProgress(progress: Int) {
        seekBar.progress = progress
    }

    fun setProgressChangeListener(listener: ProgressChangeListener) {
        this.listener = listener
    }

    fun containsTouch(event: MotionEvent): Boolean {
        val rect = Rect()
        seekBar.getGlobalVisibleRect(rect)
        return rect.contains(event.rawX.toInt(), event.rawY.toInt())
    }

    fun canDrag(): Boolean = seekBar.isEnabled && seekBar.max > 0

    fun startDrag() {
        listener?.onStartTrackingTouch(seekBar)
    }

    /**
     * Moves the seek bar to the frame under the touch's x, as a touch change within a tracking
     * touch of its own: the control area's listener passes no drag's end here
     * (RadarFragment.onViewCreated), so each touch leaves the map on its frame.
     */
    fun onDragTouch(event: MotionEvent) {
        val rect = Rect()
        seekBar.getGlobalVisibleRect(rect)
        if (rect.width() == 0) return
        val fraction = ((event.rawX - rect.left) / rect.width()).coerceIn(0f, 1f)
        val progress = (fraction * seekBar.max).roundToInt()
        listener?.onStartTrackingTouch(seekBar)
        dragTouch = true
        seekBar.progress = progress
        dragTouch = false
        listener?.onStopTrackingTouch(seekBar)
    }

    companion object {
        /**
         * A local time in the app's time format, as the sunrise and sunset times show it.
         */
        fun formatTime(moment: Long): String = DateFormatter.formatTime(Localizer.getLocale(), moment, false, true, false)
    }
}
