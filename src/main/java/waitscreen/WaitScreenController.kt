/*
 * Shows a wait screen while tasks run and hides it once none are left, collecting the tasks as
 * children of one watcher task that the screen observes. addTask either shows the screen at once
 * and starts the task later on the screen's thread, or fades the screen in first and adds and
 * starts the task in ScreenReadyCallback. When the watcher task finishes, the controller waits
 * three deferrer passes and hides the screen only if the watcher has no children left. A
 * successful hide clears the running flag and dispatches onFinishSignal. attach also feeds each
 * texture loader start into addTask, and an optional timer reports when the watcher stays busy too
 * long.
 */
package waitscreen

import core.Debug
import core.DebugFlags
import core.HostTask
import core.Log
import core.Platform
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.task.Task3
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.Deferrer
import app.services.CrashlyticsFacade
import app.time.GuideTimer
import yo.lib.mp.model.YoModel

class WaitScreenController(private val renderer: MpPixiRenderer) {
    val screen = WaitScreen()
    @JvmField
    var onFinishSignal = MotionSignal<Any?>()
    @JvmField
    var onStartSignal = MotionSignal<Any?>()
    private var timerEnabled = false
    private var timer: GuideTimer? = null
    @JvmField
    var name: String = "empty"
    private var running = false
    private var watcherEnabled = false
    /**
     * Parent of every watched task; the screen observes this task, and its finish is what starts
     * the deferred hide.
     */
    private val watcherTask = Task3().also {
        it.name = "WatcherTask, " + it.name
        it.isWatcher = true
    }
    private val onStartHandler: (TaskEvent) -> Unit = {
        onWatcherStart()
    }

    /**
     * Stops and drops the stuck timer before scheduling the hide, so a finished watcher is not
     * later reported as stuck.
     */
    private val onFinishListener = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            timer?.let {
                it.stop()
                timer = null
            }
            scheduleDispose()
        }
    }

    /**
     * returns true if running
     */
    val isRunning: Boolean
        get() = running

    /**
     * The screen is bound to the watcher before any task is added, and it starts fully shown, so
     * the controller is visible even before its first task arrives.
     */
    init {
        screen.setTask(watcherTask)
        watcherTask.onStartSignal.add(onStartHandler)
        watcherTask.onFinishSignal.add(onFinishListener)
        screen.setFadeDuration(0.3f)
        screen.isVisible = true
        screen.showImmediately()
    }

    private fun onFinish() {
        // This guard makes repeated hide completions dispatch onFinishSignal only once per start.
        if (!running) {
            Log.log("WaitScreenController.onFinish(), not running, name=$name")
            return
        }
        running = false
        onFinishSignal.dispatch(null)
    }

    private fun onStart() {
        // This guard keeps onStartSignal to one dispatch until the next finish.
        if (running) {
            Log.log("WaitScreenController.onStart(), already running, name=$name")
            return
        }
        running = true
        onStartSignal.dispatch(null)
    }

    private fun scheduleDispose() {
        // Throws if there is no current thread; the deferrer used here is that thread's own.
        val queue = checkNotNull(Platform.currentThread()).deferrer
        queue.scheduleApply()
        // The nested defers run disposeIfIdle three passes later, so a task added in the meantime
        // is already a watcher child when the emptiness check runs, and the screen stays up.
        queue.defer({ deferStage1(queue) }, "deferStage1")
    }

    private fun deferStage1(deferrer: Deferrer) {
        deferrer.defer({ deferStage2(deferrer) }, "deferStage2")
    }

    private fun deferStage2(deferrer: Deferrer) {
        deferrer.defer(::disposeIfIdle, "disposeIfIdle")
    }

    /**
     * Hides the wait screen once the watcher task has no children left.
     */
    private fun disposeIfIdle() {
        // A disposed screen is left alone.
        if (screen.isDisposed) return
        if (watcherTask.children.size != 0) return
        screen.hideScreen(hideCallback)
    }

    /**
     * Starts the stuck detection timer when it is enabled.
     */
    private fun onWatcherStart() {
        if (!timerEnabled) return
        // The timer is created once and reused on later watcher starts; its tick listener is added
        // only at creation, so ticks are never handled twice.
        val timer = timer ?: GuideTimer(20000, 1).also { t ->
            t.onTick.add(StuckTimerListener(this))
            timer = t
        }
        timer.start()
    }

    fun addTask(task: Task2, synchronously: Boolean) {
        // A renderer that needs a post-render forces the synchronous path whatever the caller
        // passed.
        val synchronously = renderer.needsPostRender() || synchronously
        // A task that has already finished is ignored: nothing is shown and running is not set.
        if (task.isFinished) {
            return
        }
        if (!running) {
            onStart()
        }
        // On the synchronous path the task joins the watcher now, but it is started on a later
        // turn of the screen's thread.
        if (synchronously) {
            screen.showImmediately()
            watcherTask.add(task)
            val threadController = screen.threadController
            threadController.postRunnable(AddTaskRunnable(task, this))
            return
        }
        // Otherwise the task is added and started only after the fade-in completes.
        screen.showScreen(ScreenReadyCallback(task, this))
    }

    fun dispose() {
        screen.dispose()
        renderer.textureManager.onLoaderStart.remove(onTaskStartListener)
        if (watcherEnabled) {
            watcherTask.cancel()
            watcherTask.onFinishSignal.remove(onFinishListener)
        }
        val currentTimer = timer
        if (currentTimer != null) {
            // The timer is stopped only if it is running; it is cleared either way.
            if (currentTimer.isRunning) currentTimer.stop()
            timer = null
        }
    }

    fun setTimerEnabled(value: Boolean) {
        timerEnabled = value
    }

    private val hideCallback = FinishCallback(this)

    /**
     * On each loader start, the loader is posted to the screen's thread to be added as a task, and
     * a listener is attached that unsubscribes itself when the loader finishes; the loader must
     * exist when this fires, or checkNotNull throws.
     */
    private val onTaskStartListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            val loader = checkNotNull(renderer.textureManager.loader)

            val runTask = RetryTaskRunnable(loader, this@WaitScreenController)

            screen.threadController.postRunnable(runTask)
            loader.onFinishSignal.add(OnTaskFinishedListener(loader))
        }
    }

    /**
     * Enables the watcher and subscribes to the renderer's loader start signal.
     */
    fun attach() {
        watcherEnabled = true
        screen.locationManager = YoModel.locationManager
        renderer.textureManager.onLoaderStart.add(onTaskStartListener)
    }

    private class RetryTaskRunnable(val task: Task2, val controller: WaitScreenController) :
        HostTask {
        override fun run() {
            // A loader that finished before this ran is not added, so it never brings the screen
            // up.
            if (!task.isFinished) controller.addTask(task, synchronously = true)
        }
    }

    private class OnTaskFinishedListener(val task: Task2) : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            // It removes itself, so it handles only one finish.
            task.onFinishSignal.remove(this)
        }
    }

    internal class AddTaskRunnable(val task: Task2, val controller: WaitScreenController) :
        HostTask {

        override fun run() {
            // A cancelled task is taken out of the watcher instead of being started, which lets
            // the watcher empty and finish.
            if (task.isCancelled) {
                controller.watcherTask.remove(task)
                return
            }
            task.threadController.post {
                // The start runs on the task's own thread, and the check keeps a task that is
                // already running or finished from being started again.
                if (!task.isFinished && !task.isRunning) task.start()
            }
        }
    }

    private class ScreenReadyCallback(val task: Task2, val controller: WaitScreenController) :
        WaitScreen.Callback2 {

        override fun onComplete(success: Boolean) {
            if (!task.isCancelled && !task.isFinished) {
                // A screen that is not fully opaque here is reported as a non-fatal exception, but
                // the task is still added.
                if (controller.screen.alpha != 1f) {
                    CrashlyticsFacade.recordException(IllegalStateException("unexpected condition, this.name=${controller.name}"))
                }
                controller.watcherTask.add(task)
                if (!task.isRunning) task.start()
            }
            // If the task was cancelled or finished during the fade and the watcher has no
            // children, the screen is hidden right away instead of waiting for a watcher finish.
            if (controller.watcherTask.children.size == 0) {
                controller.screen.hideScreen(controller.hideCallback)
            }
        }
    }

    private class FinishCallback(val controller: WaitScreenController) :
        WaitScreen.Callback2 {

        override fun onComplete(success: Boolean) {
            // A failed hide leaves running set, so onFinishSignal is not dispatched.
            if (!success) return
            controller.onFinish()
        }
    }

    private class StuckTimerListener(val controller: WaitScreenController) : ObjectEventListener<GuideTimer> {
        override fun onEvent(value: GuideTimer) {
            val watcherTask = controller.watcherTask
            val info = Debug.dumpLog()
            // The report holds the watcher's dump and the debug log; logOnly just logs it, strict
            // throws it, and otherwise it is attached as a string to a recorded exception.
            val text = """
     WaitScreen stuck, myWatcherTask...
     ${watcherTask}
     log...
     ${info}
     """.trimIndent()

            if (DebugFlags.logOnly) {
                Log.log(text)
                return
            }
            if (DebugFlags.strict) {
                throw RuntimeException(text)
            }
            val reporter = CrashlyticsFacade
            reporter.setString("text", text)
            reporter.recordException(IllegalStateException("WaitScreen stuck"))
        }
    }

    /** The wait screen's current page. */
    val panel: WaitScreenView
        get() = checkNotNull(screen.page)

    /**
     * Hides the screen shown from the start once the start's landscape is there; a task watched
     * by then keeps it up until the task ends.
     */
    fun hideAfterStart() {
        // Marks the controller running if needed, then uses the same deferred idle check as a
        // watcher finish, so any watched task keeps the screen up.
        if (!running) onStart()
        scheduleDispose()
    }

    /** Shows the wait screen, fading it in when [animated]. */
    fun show(animated: Boolean) {
        // The screen is made visible before it is shown, whether it fades in or appears at once.
        screen.isVisible = true
        if (animated) screen.showScreen(null) else screen.showImmediately()
    }
}
