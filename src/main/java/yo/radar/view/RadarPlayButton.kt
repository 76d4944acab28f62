/*
 * Shows a play or pause icon and, over it, a spinner in one frame. actionState picks the icon, and
 * clicks are ignored while the spinner shows. A click switches the state before dispatching onPlay
 * or onPause, so listeners already see the new state.
 */
package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import rs.lib.mp.event.MotionSignal

/**
 * Play/pause button of the radar timeline; a tap on play dispatches [onPlay] and turns it into
 * pause, and back. While frames load it shows a spinner instead.
 */
class RadarPlayButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    enum class ActionState {
        ACTION_PLAY,
        ACTION_PAUSE,
    }

    val onPlay = MotionSignal<Unit>()
    val onPause = MotionSignal<Unit>()

    private val icon = ImageView(context)
    private val progress = ProgressBar(context)

    var actionState = ActionState.ACTION_PLAY
        private set

    init {
        addView(icon, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        addView(progress, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        progress.visibility = View.GONE
        setActionState(ActionState.ACTION_PLAY)
        setOnClickListener { onClick() }
    }

    private fun onClick() {
        // A tap during loading is dropped, so the state cannot change while frames load.
        if (progress.visibility == View.VISIBLE) return
        if (actionState == ActionState.ACTION_PLAY) {
            setActionState(ActionState.ACTION_PAUSE)
            onPlay.dispatch(Unit)
        } else {
            setActionState(ActionState.ACTION_PLAY)
            onPause.dispatch(Unit)
        }
    }

    /**
     * Sets the state and icon without dispatching, so callers can bring the button in line with
     * playback without firing onPlay or onPause.
     */
    fun setActionState(state: ActionState) {
        actionState = state
        icon.setImageResource(if (state == ActionState.ACTION_PLAY) android.R.drawable.ic_media_play else android.R.drawable.ic_media_pause)
    }

    fun showProgress() {
        progress.visibility = View.VISIBLE
        icon.visibility = View.INVISIBLE
    }

    fun hideProgress() {
        progress.visibility = View.GONE
        icon.visibility = View.VISIBLE
    }
}
