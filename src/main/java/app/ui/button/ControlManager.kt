/*
 * Holds the shared theme values of a stage and batches control validation for it. Theme values
 * live in a property map that setScheme replaces, typed getters read with fallbacks, and commit
 * announces through the events signal. scheduleValidation queues a control and activates one
 * lazily created DeferredAction. When that action runs through stage.runAsCurrent,
 * validateAllControls drains the queue by validating the whole control tree above each queued
 * control. dispose drops the stage, clears and releases the focus manager, calls onInvalidate on
 * the deferred action and empties the queue.
 */
package app.ui.button

import app.services.CrashlyticsFacade
import core.Log
import core.Platform
import display.DisplayInfo
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.ScreenDensity
import rs.lib.mp.pixi.Stage
import rs.lib.mp.thread.DeferredAction

open class ControlManager(stage: Stage) {
    val events = MotionSignal<Any?>()
    /**
     * Replaced as a whole by setScheme, so a reference to the old map held elsewhere stops seeing
     * changes.
     */
    var properties: HashMap<String, Any?> = HashMap()
    var stage: Stage? = stage
        private set
    var stageListener: FocusManager? = FocusManager(this)
        private set
    var rootControl: SkinManager? = null

    /**
     * Created on the first scheduleValidation and reused afterwards; only dispose releases it.
     */
    private var validateThread: DeferredAction? = null
    /**
     * Set to null when a pass starts, so controls scheduled during the pass go into a fresh list
     * and activate another pass.
     */
    private var pendingControls: ArrayList<BaseController>? = null

    // Walks up the parent chain while the parents are controls and returns the topmost one.
    private fun findRootControl(control: BaseController): BaseController {
        var result: BaseController = control
        var i: DisplayContainer? = result
        while (i != null) {
            val parent = i.parent
            // The walk stops at the first parent that is not a control, so the result is the
            // highest control in an unbroken chain of controls.
            if (parent !is BaseController) break
            i = parent
            result = i
        }
        return result
    }

    /**
     * Validates from each pending control's root, so one tree walk removes every queued control
     * inside that tree from the list.
     */
    private fun validateAllControls() {
        val list = pendingControls ?: return
        pendingControls = null
        if (list.size == 0) return
        // Caps the loop at 200 passes and starts warning at pass 20.
        val countIterations = 200
        var count = countIterations
        var repeate = false
        while (list.isNotEmpty()) {
            val control = list[0]
            // Controls no longer on a stage are dropped without being validated.
            if (control.stage != null) {
                validateControlTree(list, findRootControl(control))
            } else {
                list.removeAt(0)
            }

            if (list.size == 0) break
            count--

            if (count <= countIterations - 20) {
                repeate = true
                CrashlyticsFacade.recordException(IllegalStateException("WARNING: UiManager.validateAllControls(), too many iterations, count=${countIterations - count}"))
            }

            if (count == 0) {
                CrashlyticsFacade.recordException(IllegalStateException("Infinite loop, terminated"))
                break
            }
        }

        if (repeate) Log.info("validateAllControls done")
    }

    /**
     * Depth-first: removes the control from the pending list so it is not validated twice,
     * validates it, then recurses into child controls. Non-control children and their subtrees are
     * skipped.
     */
    private fun validateControlTree(list: ArrayList<BaseController>, control: BaseController?) {
        val index = list.indexOf(control)
        if (index != -1) {
            list.removeAt(index)
        }
        if (control == null) {
            Log.warning("RsControl.validateControlTree(), control is null")
            return
        }
        if (control.isDisposed) return
        // A root with no parent is not validated itself, but its children still are.
        if (control.parent != null) {
            control.validate()
        }

        val size = control.children.size
        for (i in 0 until size) {
            val child = control.children[i]
            if (child is BaseController) {
                validateControlTree(list, child)
            }
        }
    }

    /**
     * Order matters: the stage goes first, so a deferred run that still fires finds no stage and
     * runs nothing.
     */
    open fun dispose() {
        stage = null
        stageListener?.let {
            it.clear()
        }
        stageListener = null
        validateThread?.onInvalidate()
        validateThread = null
        pendingControls?.clear()
        pendingControls = null
    }

    fun getDpi(): Int = DisplayInfo.getDpi()

    /**
     * Returns relative size factor related to pixel ratio.
     */
    val scale: Float
        get() = ScreenDensity.instance.getScale(getDpi())

    /**
     * A null name gives NaN, a missing key or a null value gives 1f, and a non-Float value gives
     * NaN.
     */
    fun getFloatProperty(name: String?): Float {
        if (name == null) return Float.NaN
        val value = getProperty(name)
        if (value == null) {
            return 1f
        }
        return if (value is Float) value as Float else Float.NaN
    }

    /**
     * Gives -1 for a null name, a missing key or a non-Int value.
     */
    open fun getIntProperty(name: String?): Int {
        if (name == null) return -1
        val value = getProperty(name)
        return if (value is Int) value as Int else -1
    }

    fun getProperty(name: String): Any? = properties[name]

    /**
     * Takes the scheme's values as the properties; [commit] tells the controls.
     */
    fun setScheme(scheme: Map<String, Any>) {
        // Copies the scheme, so later edits to the caller's map do not reach the properties.
        properties = HashMap(scheme)
    }

    /**
     * Listeners get null as the payload and must re-read the values they use.
     */
    fun commit() {
        events.dispatch(null)
    }

    /**
     * checkNotNull throws IllegalStateException if dispose has already run.
     */
    fun requireStageListener(): FocusManager = checkNotNull(stageListener)
    fun requireRootControl(): SkinManager = checkNotNull(rootControl)

    open fun clearListeners() {
        events.removeAll()
    }

    /**
     * Queues a control for the next deferred pass. The action is named after the thread that first
     * scheduled it.
     */
    fun scheduleValidation(control: BaseController) {
        val thread = (validateThread
            ?: DeferredAction({ stage?.runAsCurrent(::validateAllControls) }, "RsControl.validateAllControls(), thread=${Platform.getThreadName()}").also {
                validateThread = it
            })
        val list = (pendingControls
            ?: java.util.ArrayList<BaseController>().also {
                pendingControls = it
            })
        // A control already queued is ignored, so it is validated at most once per pass.
        if (list.indexOf(control) != -1) return
        list.add(control)
        thread.activate()
    }

    val dpiScale: Float
        get() = scale

    /**
     * The skin manager, that holds the fonts
     */
    val theme: SkinManager?
        get() = rootControl

    /**
     * Dispatched when the theme's values change
     */
    val onChange: MotionSignal<Any?>
        get() = events

    /**
     * Colors share the Int lookup, so a missing color name yields -1.
     */
    fun getColor(name: String): Int = getIntProperty(name)

    fun getInt(name: String): Int = getIntProperty(name)

    fun getFloat(name: String): Float = getFloatProperty(name)

    /**
     * Where the controls take their fonts from
     */
    val fontManager: SkinManager
        get() = requireRootControl()

    /**
     * Pixels per density-independent unit
     */
    fun getDensity(): Float = scale

    /** The skin manager, that holds the styles of the controls' text. */
    fun getStyleSheet(): SkinManager = requireRootControl()
}
