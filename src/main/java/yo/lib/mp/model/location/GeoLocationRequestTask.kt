/*
 * Task that asks the GeoLocationMonitor host for location info and finishes with it or with an
 * error. On start it either takes the host's current info at once, in fast mode, or starts a
 * timeout timer and registers with the host. When finished, the timer is stopped and the task is
 * unregistered, which lets the host re-evaluate monitoring.
 */
package yo.lib.mp.model.location

import core.Log
import core.Platform
import rs.lib.mp.RsError
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import app.time.GuideTimer

class GeoLocationRequestTask(private val host: GeoLocationMonitor) : Task2() {
    @JvmField
    var locationInfo: LocationInfo? = null
    private var timeoutTimer: GuideTimer? = null
    private val timeoutTimerListener: ObjectEventListener<GuideTimer>
    /**
     * Set when finishing without registering with the host, so doFinish skips the timer and
     * unregister steps.
     */
    private var isFastFinish = false
    @JvmField
    var timeoutMs = 5000L
    @JvmField
    var fastDetection = false

    init {
        name = "GeoLocationRequestTask()"

        // A timer event ends the task with a "timeout" error.
        timeoutTimerListener = object : ObjectEventListener<GuideTimer> {
            override fun onEvent(value: GuideTimer) {
                if (GeoLocationMonitor.TRACE) {
                    Log.i("GeoLocationMonitor.onTimeOut()")
                }
                val error = RsError("Error", "timeout")
                errorFinish(error)
            }
        }
    }

    private fun performAfterStart() {
        if (fastDetection && host.locationInfo != null) {
            locationInfo = host.locationInfo
            isFastFinish = true
            done()
            return
        }
        // Created and started before registering with the host, so an immediate finish inside
        // onLocationRequestTaskStart finds the timer in doFinish and stops it.
        timeoutTimer = GuideTimer(timeoutMs, 1)
        timeoutTimer!!.event.addListener(timeoutTimerListener)
        timeoutTimer!!.start()

        host.onLocationRequestTaskStart(this)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (isFastFinish) return
        if (timeoutTimer != null) {
            (timeoutTimer as GuideTimer).event.removeListener(timeoutTimerListener)
            (timeoutTimer as GuideTimer).stop()
            timeoutTimer = null
        }
        host.onLocationRequestTaskFinish(this)
    }

    override fun doStart() {
        // Asserts the platform's controlled thread before starting.
        Platform.getThreadController().assertThread()
        if (GeoLocationMonitor.TRACE) {
            Log.i("LocationRequestTask.doStart()")
        }
        performAfterStart()
    }

    /**
     * A non-null error wins over any info; null info with no error completes the task with null
     * locationInfo.
     */
    fun onLocationDetectionFinish(locationInfo: LocationInfo?, e: RsError?) {
        if (e != null) {
            errorFinish(e)
        } else {
            this.locationInfo = locationInfo
            done()
        }
    }
}
