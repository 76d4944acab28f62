package clockwidget

import android.content.Intent
import android.widget.RemoteViews
import core.AppContext
import java.util.Calendar
import rs.lib.mp.event.MotionSignal
import yo.widget.WidgetController

/**
 * Builds the clock widget's views at one size. Once started, [doneEvent] asks for new views at
 * midnight, when the date shown changes.
 */
abstract class WidgetUpdater {
    val doneEvent = MotionSignal<Any?>()
    @JvmField
    protected var refreshing = false
    @JvmField
    protected var listener: WidgetController? = null
    private val midnight = Runnable { doneEvent.dispatch(null) }

    fun setRefreshing(refreshing: Boolean) {
        this.refreshing = refreshing
    }

    /** The controller redrawn after an intent this updater handled. */
    fun setListener(listener: WidgetController) {
        this.listener = listener
    }

    fun start() {
        val next = Calendar.getInstance()
        next.add(Calendar.DAY_OF_YEAR, 1)
        next.set(Calendar.HOUR_OF_DAY, 0)
        next.set(Calendar.MINUTE, 0)
        next.set(Calendar.SECOND, 0)
        AppContext.get().handler.postDelayed(midnight, next.timeInMillis - System.currentTimeMillis())
    }

    /** True when the intent was meant for this updater. */
    open fun handleIntent(intent: Intent): Boolean = false

    fun dispose() {
        AppContext.get().handler.removeCallbacks(midnight)
        doneEvent.removeAll()
        listener = null
    }

    abstract fun build(): RemoteViews
}
