/*
 * Shows the wait screen's status label and a progress bar for the task that the screen currently
 * watches. attach subscribes to that task's progress and label signals and refreshes both views;
 * detach unsubscribes, and switchTask moves the subscriptions when the screen's task changes.
 * Progress events resize the bar, and label events replace the text and move it above the bar
 * again. Subclasses react through onAttach, onDetach and onTaskChanged.
 */
package waitscreen

import app.ui.button.ProgressBar
import core.Log
import i18n.Localizer
import rs.lib.mp.event.Event
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import graphics.sprite.TextField
import graphics.sprite.TextLabelFactory
import ui.widgets.FlowGroup
import kotlin.math.floor

abstract class WaitScreenView(screen: WaitScreen) : FlowGroup() {
    @JvmField
    protected var screen: WaitScreen = screen
    /**
     * Shown whenever the current task has no label of its own.
     */
    private var defaultLabel: String = Localizer.translate("Please wait...")
    private var active = true
    private var attached = false
    val changeSignal = MotionSignal<Any?>()
    protected var indicator: TextField
    protected var progressBar: ProgressBar
    private val progressListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            refreshProgress()
        }
    }
    private val labelListener = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            refreshLabel()
            layoutIndicator()
        }
    }

    protected open fun onAttach() {}

    protected open fun onDetach() {}

    protected open fun onTaskChanged(
        newTask: Task2?,
        oldTask: Task2?
    ) {
    }

    init {
        // The screen must already have a stage with a root control, since the label font comes
        // from it.
        val skin = screen.requireStage().hitTester.requireRootControl()
        indicator = TextLabelFactory.createDefaultTextField(skin.mediumFontStyle)
        val indicator = indicator

        indicator.alpha = .7f

        addChild(indicator)

        progressBar = ProgressBar()
        val progressBar = progressBar

        with(progressBar) {
            setPrimaryColor(0x498CC9)
            setSecondaryColor(0x1F5D94)
            setCornerRadius(0f)
            this@WaitScreenView.addChild(this)
        }
        isInteractive = true
    }

    val isAttached: Boolean
        get() = attached

    /** The status text above the progress bar. */
    val progressText: String
        get() = indicator.text

    fun setProgressText(text: String) {
        indicator.text = text
        layoutIndicator()
    }

    val isActive: Boolean
        get() = active

    fun attach() {
        // Attaching twice throws; onAttach runs before the flag is set, and the task signals are
        // subscribed after it.
        check(!attached) { "Already attached" }
        onAttach()
        attached = true
        val task = screen.getTask()
        task?.let {
            it.onProgressSignal.add(progressListener)
            it.onLabelChangeSignal.add(labelListener)
        }
        refreshLabel()
        refreshProgress()
        validate()
    }

    fun detach() {
        // A second detach does nothing; onDetach runs after the flag is cleared.
        if (!attached) return
        attached = false
        onDetach()
        val task = screen.getTask()
        task?.let {
            it.onProgressSignal.remove(progressListener)
            it.onLabelChangeSignal.remove(labelListener)
        }
    }

    private fun layoutIndicator() {
        val stage = checkNotNull(stage)
        val scale = stage.hitTester.scale

        val indicator = indicator
        // The label is centred and sits 8 scaled pixels above the bar, floored to whole pixels;
        // with width 400 and label width 101, x = floor(200 - 50.5) = 149.
        val x = floor(width / 2 - indicator.width / 2)
        val y = floor(
            progressBar.y - (8 * scale) - indicator.height
        )
        indicator.x = x
        indicator.y = y
    }


    private fun refreshLabel() {
        // Throws if the screen has no task.
        val task = checkNotNull(screen.getTask())
        val label = task.label
        indicator.text = label ?: defaultLabel
    }

    private fun refreshProgress() {
        val currentTask = screen.getTask()
        // A missing task or a total of zero hides the bar, so the division below never divides by
        // zero.
        val visible = currentTask != null && currentTask.totalUnits != 0
        progressBar.setVisible(visible)
        if (!visible) return
        val task = checkNotNull(currentTask)
        var units = task.units.toFloat()
        // With units 12 and a total of 10, units is clamped to 10 and the bar shows 100.
        if (units > task.totalUnits && task.totalUnits != -1 /* -1 total units skips the clamp */) {
            Log.log("units > totalUnits, units=" + units + ", totalUnits=" + task.totalUnits + ", task=" + task)
            units = task.totalUnits.toFloat()
        }
        // With units 3 and a total of 12, progress is 0.25 and the bar is set to 25.
        val progress = units / task.totalUnits
        progressBar.setProgress(progress * 100)
    }

    fun switchTask(
        newTask: Task2?,
        oldTask: Task2?
    ) {
        // The progress and label subscriptions move to newTask.
        if (oldTask != null) {
            oldTask.onProgressSignal?.remove(progressListener)
            oldTask.onLabelChangeSignal?.remove(labelListener)
        }
        newTask?.onProgressSignal?.add(progressListener)
        newTask?.onLabelChangeSignal?.add(labelListener)
        // Only the progress is refreshed here; the label text changes on the new task's next label
        // event.
        refreshProgress()
        validate()
        onTaskChanged(newTask, oldTask)
    }

    fun setDefaultLabel(value: String) {
        defaultLabel = value
    }
}
