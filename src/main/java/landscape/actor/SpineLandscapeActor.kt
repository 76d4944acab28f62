package landscape.actor

import landscape3.LandscapeView
import landscape3.SpineAssetPart
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.SplineStroke
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.task.Task3
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta

/**
 * Landscape actor whose content is a spine object loaded from a zip.
 */
open class SpineLandscapeActor(landscapeView: LandscapeView, body: DisplayObject) : LandscapeActor(landscapeView, body) {

    // Dispatched once the spine content has finished loading.
    val contextEvents: MotionSignal<SpineLandscapeActor> = MotionSignal<SpineLandscapeActor>()

    var displayHolder : SplineStroke? = null

    // Name of the asset zip inside the landscape folder.
    var assetName: String = ""

    var folderPath: String = ""

    // Additional files to load to create spine.
    var extraFiles: Array<String> = emptyArray()

    // Spine animation name if present.
    var animationName: String? = null

    constructor(landscapeView: LandscapeView) : this(landscapeView, SpineObject(landscapeView.renderer))

    val spineObject
        get() = content as SpineObject

    init {
        isInteractive = true
        isZOrderUpdateEnabled = true
    }

    protected override fun doAdded() {
        super.doAdded()
        spineObject.isPlaying = isPlay
        landscapeView.context.onChange.add(::onLandscapeContextChange)
        updateColorTransform()
    }

    protected override fun doDispose() {
        super.doDispose()
    }

    protected override fun doPlayChange(playing: Boolean) {
        spineObject.isPlaying = isPlay
    }

    protected override fun doRemoved() {
        super.doRemoved()
        landscapeView.context.onChange.remove(::onLandscapeContextChange)
    }

    private fun onLandscapeContextChange(e: DeltaEvent?) {
        val delta = e?.data as LandscapeContextDelta
        if (delta.sizeChanged || delta.orientationChanged) {
            updateColorTransform()
        }
    }

    override fun updateColorTransform() {
        val zFactor = worldZ / landscapeView.projector.focalLength
        val ct = content.requestColorTransform()
        landscapeView.context.computeColorTransform(ct, zFactor)
        content.applyColorTransform()
    }

    /*
    * If an animation name is set, the bounds are measured on its first frame,
    * otherwise the default bounds of the spine object are used.
    */
    private val bounds: Rect2
        get() {
            return if (animationName == null) {
                spineObject.getBounds(1)
            } else {
                val anim = animationName ?: throw IllegalStateException("Required value was null.")
                // Measuring an animation mutates live state, so track 0 is set, posed at time zero
                // and then cleared.
                spineObject.state.setAnimation(0, anim, true)
                spineObject.update(0f)
                val result = spineObject.getBounds(0)
                spineObject.state.clearTrack(0)
                // Reset to setup pose so the measurement leaves no visible trace on the skeleton.
                spineObject.state.setEmptyAnimations(0f)
                spineObject.skeleton.setToSetupPose()
                result
            }
        }

    fun updateHitRect() {
        val bounds = bounds
        val scale = content.scale
        // Bounds are in unscaled spine units; e.g. x 10 with scale 2 gives a hit rect x of 20.
        hitRect = Rect2(bounds.x * scale, bounds.y * scale, bounds.width * scale, bounds.height * scale)
    }

    // Load tasks keyed by renderer hash code.
    private val loadTasks = mutableMapOf<Int, Task3>()

    private fun startLoad(callback: (Boolean) -> Unit): Task3? {
        // The spine cache is cleared on every call, even when an existing task is reused below.
        landscape.renderer.spineCache.clear()
        // One task per renderer, so repeated loads on the same renderer share a task instead of
        // reloading.
        val key = landscape.renderer.hashCode()
        var task = loadTasks[key]
        if (task != null) {
            val shared: Task3 = task
            // The first load copies the object to this actor; a shared task only reports its
            // result.
            if (shared.isFinished) {
                callback.invoke(!shared.isCancelled && shared.isSuccess)
            } else {
                // Waiters on an unfinished shared task get the task's result when it finishes,
                // posted after the first load's copy.
                shared.onFinishSignal.add(fun(e: TaskEvent) { landscape.threadController.post { callback.invoke(!shared.isCancelled && shared.isSuccess) } })
            }
            return task
        }
        val path = landscape.basePath + "/" + assetName + ".zip"
        val useSpine = path.startsWith("assets://")
        val finalTask: Task3
        if (useSpine) {
            finalTask = SpineLoadTask(landscape.renderer, path, folderPath, extraFiles)
        } else {
            finalTask = SpineAssetPart(landscape, folderPath, extraFiles, path, 0)
        }
        finalTask.onFinishCallbackFun = fun(e: TaskEvent) { onTaskFinished(finalTask, useSpine, this, callback, e) }
        finalTask.start()
        // Stored after start, so a later call with the same renderer finds this task.
        loadTasks[key] = finalTask
        return finalTask
    }

    private fun onLoadFailed(callback: (Boolean) -> Unit, e: TaskEvent) {
        callback.invoke(false)
    }

    private fun onTaskFinished(task: Task3, useSpine: Boolean, actor: SpineLandscapeActor, callback: (Boolean) -> Unit, e: TaskEvent) {
        // Cancelled or failed tasks report false to the callback.
        if (task.isCancelled || !task.isSuccess) {
            actor.landscape.threadController.post { callback.invoke(false) }
            return
        }
        val obj: SpineObject? = if (useSpine) {
            (task as SpineLoadTask).obj
        } else {
            (task as SpineAssetPart).obj
        }
        if (obj != null) {
            // Copying is posted to the landscape thread rather than done on the task's finishing
            // thread.
            actor.landscape.threadController.post { copyAnimation(actor, obj, callback) }
        } else {
            actor.landscape.threadController.post { callback.invoke(false) }
        }
    }

    private fun copyAnimation(actor: SpineLandscapeActor, obj: SpineObject, callback: (Boolean) -> Unit) {
        actor.spineObject.copyFrom(obj)
        // Scale is set just above 1 instead of exactly 1.
        actor.spineObject.scale = 1.0001f
        actor.spineObject.isPlaying = actor.isPlay
        callback.invoke(true)
    }

    fun load(listener: (SpineLandscapeActor, Boolean) -> Unit): Task3? {
        val t = this.startLoad { isSuccess -> onAnimationLoaded(this, listener, isSuccess) }
        return t
    }

    private fun onAnimationLoaded(actor: SpineLandscapeActor, listener: (SpineLandscapeActor, Boolean) -> Unit, success: Boolean) {
        // A disposed actor gets no hit rect update, event or listener call.
        if (actor.isDisposed) return
        if (success) {
            actor.isZOrderUpdateEnabled = true
            actor.updateHitRect()
        }
        // The event is dispatched on failure too, before the listener runs.
        actor.contextEvents.dispatch(actor)
        listener.invoke(actor, success)
        onLoaded?.invoke(actor, success)
    }

    private var onLoaded: ((SpineLandscapeActor, Boolean) -> Unit)? = null

    /** [callback] runs after each load of the actor, with whether it succeeded. */
    fun setOnLoaded(callback: (SpineLandscapeActor, Boolean) -> Unit) {
        onLoaded = callback
    }
}
