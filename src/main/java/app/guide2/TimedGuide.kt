/*
 * Defers a guide's launch until a timer ticks while the guide is not suspended, and restarts that
 * timer on every pointer-down before launch, so launch needs an idle stretch. Pause and resume
 * create or drop the timer through updateTimer(), and setting launchRequested before start skips
 * the timer and launches at once. Launch sets the launched flag and time, then calls doLaunch()
 * and onStart() in that order. The log string collects lifecycle notes that appear in the failure
 * messages.
 */
package app.guide2

import core.DebugFlags
import core.Platform
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.RsEvent
import app.time.GuideTimer

abstract class TimedGuide(host: GuideHost) : GuideBase(host) {
    private var launched = false
    @JvmField
    var launchRequested = false
    private var timer: GuideTimer? = null

    private var launchTime: Long = 0
    protected var log: String = ""

    val isLaunched: Boolean
        get() = launched

    private val timerListener = object : ObjectEventListener<GuideTimer> {
        override fun onEvent(value: GuideTimer) {
            if (suspended) return
            // A tick after launch would run doLaunch() twice, so it fails with the collected log.
            check(!isLaunched) { "Already launched, log...\n" + log }
            setLaunched(true)
            doLaunch()
            onStart()
        }
    }

    private val viewTouchListener = object : ObjectEventListener<RsEvent> {
        override fun onEvent(value: RsEvent) {
            log += ("\n            doViewTouch(), myTimer=" + timer + ", myIsLaunched=" + isLaunched + ", paused=" + window.isPaused + "\n            \n            ").trimIndent()
            if (isLaunched || suspended) return
            // A touch while no timer exists throws in debug builds and is ignored otherwise.
            if (timer == null) {
                if (DebugFlags.isDebug) {
                    throw RuntimeException(("\n    myTimer is null. this=$this, myIsDisposing=${disposed}, myIsCancelled=${finishPending}, myIsRunning=${active}\n    log..." + log + "\n    ").trimIndent())
                }
                return
            }
            timer!!.reset()
            timer!!.start()
        }
    }

    /**
     * Called to launch the guide.
     */
    protected abstract fun doLaunch()

    /**
     * Called right after doLaunch().
     */
    protected open fun onStart() {
    }

    protected fun getLaunchTime(): Long {
        return launchTime
    }

    private fun setLaunched(launched: Boolean) {
        this.launched = launched
        launchTime = Platform.now()
    }

    private fun createTimer(): GuideTimer {
        return GuideTimer(5000L, 1)
    }

    private fun updateTimer() {
        val state = suspended
        val timerStopped = if (timer != null) !timer!!.isRunning() else true
        // Keeps a running timer only while not suspended. When not suspended and there is no
        // timer, one is created and started. When suspended with a running timer, the timer is
        // dropped. When the states already match, this returns at once.
        if (timerStopped == state) return
        if (timerStopped) {
            check(timer == null) { "myTimer is already created" }
            timer = createTimer()
            timer!!.onTick.add(timerListener)
            timer!!.start()
        } else {
            if (timer == null) return
            timer!!.onTick.remove(timerListener)
            timer!!.stop()
            timer = null
        }
    }

    override fun doPaused() {
        log += "doPaused(), myTimer=" + timer + "\n"
        // After launch the timer is no longer used, so pause and resume do nothing.
        if (isLaunched) return
        updateTimer()
    }

    override fun doResumed() {
        log += "doResumed(), launched=" + isLaunched + ", myTimer=" + timer + "\n"
        if (isLaunched) return
        updateTimer()
    }

    override fun doStart() {
        window.glView.stage.renderQueue.onPointerDown.add(viewTouchListener)
        log += "doStart(), paused=" + suspended + "\n"
        if (launchRequested) {
            setLaunched(true)
            doLaunch()
            onStart()
        } else {
            updateTimer()
        }
    }

    override fun doFinish() {
        window.glView.stage.renderQueue.onPointerDown.remove(viewTouchListener)
        log += "doFinish(), myTimer=myTimer\n"
        // Removing the tick listener and clearing the field stop a late tick from launching a
        // finished guide.
        if (timer == null) return
        timer!!.stop()
        timer!!.onTick.remove(timerListener)
        timer = null
    }

    override fun doDispose() {
    }
}
