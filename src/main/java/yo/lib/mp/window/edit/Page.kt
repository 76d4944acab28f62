/*
 * Gives wizard pages their lifecycle: start() sets isRunning and calls doStart, and finish() calls
 * doFinish, clears isRunning and dispatches the optional error on onFinish. Calling either one in
 * the wrong state throws Error, so each start needs exactly one finish. host must be set before
 * start, and glThreadController is read through it.
 */
package yo.lib.mp.window.edit

import rs.lib.mp.RsError
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.thread.ThreadController
import core.Log

abstract class Page {
    lateinit var host: EditLandscapeController
    var isRunning: Boolean = false
        private set
    val onFinish = MotionSignal<RsError?>()
    var isNextButtonRequired = true
    var showTitle = true
    var showUpButton = true

    /**
     * Finish with no error.
     */
    fun done() {
        finish()
    }

    /**
     * Finish with no error as well.
     */
    fun cancel() {
        finish(null)
    }

    fun finish(error: RsError? = null) {
        Log.logTagged("MelvaDex.Wizard", "finish $this")
        // Because this throws for a page that is not running, subclass callbacks check isRunning
        // before finishing.
        if (!isRunning) throw Error("Not running")
        doFinish()
        // The flag is cleared before dispatch, so onFinish listeners see the page as stopped and
        // may start it again.
        isRunning = false
        onFinish.dispatch(error)
    }

    fun start() {
        Log.logTagged("MelvaDex.Wizard", "start $this")
        if (isRunning) {
            throw Error("Already running")
        }
        isRunning = true
        doStart()
    }

    protected abstract fun doStart()

    protected abstract fun doFinish()

    val glThreadController: ThreadController
        get() = host.win.glThreadController
}

/**
 * Page shown by the platform's own UI rather than on the GL screen.
 */
abstract class NativePage : Page()
