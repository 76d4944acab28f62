package script

import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.Signal

/**
 * A piece of behaviour that runs over time: it is started, may be paused, and ends by finishing
 * or being cancelled. [onFinish] gets a [FinishEvent] either way.
 */
abstract class Script {
    class FinishEvent(val script: Script) : rs.lib.mp.event.Event("finish")

    /**
     * Told when a script started by [runScript] finishes; not when it is cancelled.
     */
    interface ActionListener {
        fun onFinish(script: Script)
    }

    val onFinish = Signal()
    var onFinishCallback: ((Script) -> Unit)? = null

    /**
     * Told when the script ends, finished or cancelled.
     */
    var listener: ActionListener? = null

    /**
     * The script this one runs inside, if any.
     */
    var parent: Script? = null

    /**
     * Set when the script runs in a simulation rather than on screen.
     */
    var isPlaySimulation = false

    /**
     * Whether a queued script may wait for this one to finish.
     */
    var interruptible = true
    var started = false
        private set
    var isFinished = false
        private set
    var isCanceled = false
        private set

    /**
     * The script started by [runScript] that runs inside this one.
     */
    var child: Script? = null
        private set

    /**
     * False while paused.
     */
    var isPlay = true
        set(value) {
            if (field == value) return
            field = value
            child?.isPlay = value
            if (started && !isFinished) onPauseChanged(isRunning)
        }

    val isRunning: Boolean
        get() = started && !isFinished && isPlay

    /**
     * A finished script may be started again.
     */
    open fun start() {
        if (started && !isFinished) return
        started = true
        isFinished = false
        isCanceled = false
        onStart()
    }

    fun cancel() {
        if (!started || isFinished) return
        isCanceled = true
        onCancel()
        end()
    }

    fun finish() {
        if (isFinished) return
        onStop()
        end()
    }

    /**
     * Advances the script by the frame's step, ms.
     */
    fun tick(delta: Long) {
        if (!isRunning) return
        doTick(delta)
        child?.tick(delta)
    }

    /**
     * Runs [script] inside this one in place of the current child, which is cancelled. The child
     * is ticked and paused with this script and cancelled when this one ends; [listener] hears
     * when it finishes, and not when it is cancelled, so a chain of scripts stops with its parent.
     */
    fun runScript(script: Script, listener: ActionListener? = null) {
        child?.let {
            child = null
            it.cancel()
        }
        child = script
        script.parent = this
        script.isPlay = isPlay
        script.onFinish.once {
            if (child === script) child = null
            if (!script.isCanceled) listener?.onFinish(script)
        }
        script.start()
    }

    private fun end() {
        child?.let {
            child = null
            it.cancel()
        }
        isFinished = true
        onFinishCallback?.invoke(this)
        listener?.onFinish(this)
        onFinish.dispatch(FinishEvent(this))
        onFinishSignal.dispatch(Event(this))
    }

    protected open fun onStart() {
    }

    protected open fun onStop() {
    }

    protected open fun onCancel() {
    }

    protected open fun onPauseChanged(value: Boolean) {
    }

    protected open fun doTick(delta: Long) {
    }

    /**
     * The end of a script, finished or cancelled, as [onFinishSignal] passes it.
     */
    class Event(val script: Script)

    val onFinishSignal = MotionSignal<Event>()
}
