/*
 * Counts started and resumed activities from the Android lifecycle callbacks and turns the two
 * counts into one app state: background, visible or STATE_LANDSCAPE. Each start, resume, pause or
 * stop callback changes a counter and then calls updateState. updateState checks that neither
 * counter is negative, recomputes the state and dispatches stateChanged only when the state really
 * changes. Callback sequences that don't add up are reported through DebugFlags, and the counters
 * are clamped instead of throwing.
 */
package app.host3

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import android.util.Log
import rs.lib.mp.event.Signal
import core.DebugFlags

class ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {
    @JvmField
    var state: Int = STATE_BACKGROUND
    /**
     * Activities between onActivityResumed and onActivityPaused. A pause while this is zero leaves
     * it at zero.
     */
    private var resumedCount = 0
    /**
     * Activities between onActivityStarted and onActivityStopped. updateState throws if this goes
     * negative.
     */
    private var startedCount = 0
    @JvmField
    var stateChanged = Signal()

    /**
     * True while no activity of the app is started.
     */
    val isInBackground: Boolean
        get() = state == STATE_BACKGROUND


    /**
     * Resumed takes priority over started. For example, started=2 and resumed=1 gives
     * STATE_LANDSCAPE, while started=1 and resumed=0 gives visible.
     */
    private fun computeState(): Int {
        if (this.startedCount == 0 && this.resumedCount == 0) {
            return STATE_BACKGROUND
        }
        if (this.resumedCount > 0) {
            if (startedCount == 0) {
                // A resumed activity with nothing started is inconsistent. onActivityStopped
                // clears resumedCount before this point can be reached that way.
                throw IllegalStateException("started=0 and resumed=$resumedCount")
            }
            return STATE_LANDSCAPE
        }
        if (this.startedCount > 0) {
            return STATE_VISIBLE
        }
        throw IllegalStateException("started=$startedCount, resumed=$resumedCount")
    }

    private fun logDebug(message: String) {
        Log.d("ActivityLifecycle", message)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
        logDebug("paused, Activity=$activity")
        // A pause with no matching resume is only reported, so the counter never drops below zero.
        if (this.resumedCount == 0) {
            DebugFlags.reportMessage(
                "paused(), myResumed=0, model=${Build.MODEL}, manufacturer=${Build.MANUFACTURER}, A${Build.VERSION.RELEASE}"
            )
        } else {
            this.resumedCount = this.resumedCount - 1
        }
        updateState()
    }

    override fun onActivityResumed(activity: Activity) {
        logDebug("resumed, Activity=$activity")
        this.resumedCount++
        updateState()
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStarted(activity: Activity) {
        this.startedCount++;
        updateState()
        logDebug("started, Activity=${activity}")
    }

    override fun onActivityStopped(activity: Activity) {
        this.startedCount--;
        logDebug("stopped, Activity=${activity}")
        // When the last started activity stops while resumed is still above zero, resumed is
        // forced to 0 so that computeState does not throw. For example, started=1 and resumed=1,
        // then a stop, gives 0 and 0, which is background.
        if (this.startedCount == 0) {
            if (this.resumedCount > 0) {
                DebugFlags.report(
                    "stopped(), started=0, resumed>0",
                    "started=0 and resumed=${this.resumedCount}, model=${Build.MODEL}, manufacturer=${Build.MANUFACTURER}, A${Build.VERSION.RELEASE}"
                )
                this.resumedCount = 0
            }
        }
        updateState()
    }

    private fun updateState() {
        if (this.resumedCount < 0) {
            throw RuntimeException("resumed < 0")
        }
        if (this.startedCount < 0) {
            throw RuntimeException("started < 0")
        }
        val state = computeState()
        // Listeners are notified only on a real transition, so repeated callbacks that keep the
        // same state stay silent.
        if (this.state == state) return
        this.state = state
        logDebug("change, this.state=${stateName(state)}")
        stateChanged.dispatch()
    }

    /**
     * Throws for any value other than the three state constants.
     */
    fun stateName(stateValue: Int): String {
        return when (stateValue) {
            STATE_LANDSCAPE -> "landscape/foreground"
            STATE_VISIBLE -> "visible"
            STATE_BACKGROUND -> "background"
            else -> {
                throw IllegalStateException("Unexpected state=$stateValue")
            }
        }
    }

    companion object {
        @JvmField
        var STATE_BACKGROUND = 3
        @JvmField
        var STATE_LANDSCAPE = 1
        /**
         * The constants are mutable vars, and STATE_VISIBLE is not visible outside the class.
         */
        private var STATE_VISIBLE = 2
    }
}
