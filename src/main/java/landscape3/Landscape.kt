/*
 * Base display container for one landscape scene. It owns a tree of parts rooted at rootPart, the
 * current LandscapeView model and a content watcher task whose failed tasks are parked for a later
 * retry. Callers run initialize first: it binds the stage, context and info, resets the physics
 * world, runs doInit and then initialises the parts. attach then subscribes to info, context and
 * stage-resize signals, and detach removes those listeners. Each context change passes its
 * FrameDelta to rootPart.update. Season loads are counted so loadedSignal fires once the count
 * returns to zero, and disposal destroys the stage's physics world.
 */
package landscape3

import landscape2.LandscapeStage
import landscapecontext.FrameDelta
import landscapecontext.LandscapeContext
import math.MathUtils2
import parts.ContextPart
import platform.CoroutineManager2
import core.Log
import platform.LogHistory
import core.Platform
import p6.Projector
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Atlas
import rs.lib.mp.pixi.AtlasRenderer
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.WallpaperColorsHolder
import rs.lib.mp.task.Task2
import rs.lib.mp.task.Task3
import rs.lib.mp.task.TaskEvent
import screen.ScreenController
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import yo.lib.mp.model.landscape.LandscapeTransform

abstract class Landscape : DisplayContainer() {
    private var landscapeId: String? = null
    var transform: LandscapeTransform? = null
    /**
     * Number of beginSeasonLoad calls not yet matched by releaseSeasonLoad; it must never go below
     * zero.
     */
    private var seasonLoadCounter = 0
    private var landscapeInfo: LandscapeInfo? = null
    lateinit var context: LandscapeContext
    private var contentPart: AtlasRenderer? = null
    var attached = false
        private set
    private var play: Boolean = false
    private var _model: LandscapeView? = null
    /**
     * Throws IllegalStateException until setModel has been called.
     */
    val model: LandscapeView
        get() = checkNotNull(_model)
    val pixelsPerUnit: Int
        get() = model.height2

    val landscapeInfoOrNull
        get() = landscapeInfo
    /**
     * Throws until setInfo has received a non-null info; attach, detach and actionIds all depend
     * on it.
     */
    val requiredInfo: LandscapeInfo
        get() = checkNotNull(landscapeInfo)
    protected var localPath: String? = null
    private var initialized = false
    var contextPart: ContextPart? = null
        private set

    private val signal = Signal()
    val dataChanged = MotionSignal<Any?>()
    val loadedSignal = Signal()

    // landscape view was changed
    val modelChanged = Signal()

    // landscape play state property was changed
    val playChanged = MotionSignal<Any?>()

    // some view related property changed
    val viewsChanged = MotionSignal<Any?>()
    val lifecycleSignal = MotionSignal<Any?>()

    // the landscape's action ids were changed
    val actionsHolder = MotionSignal<Any?>()

    val taskQueue = WallpaperColorsHolder()

    val rootTree: RootTree
        get() = model.rootTree
    var viewWidth = -1
        private set
    var viewHeight = -1
        private set
    /**
     * When not -1, replaces viewHeight in effectiveHeight.
     */
    var overrideHeight = -1

    /**
     * 0 while either view dimension is still -1, 1 when the view is taller than wide, otherwise 2;
     * for example 1080x1920 gives 1, while 1920x1080 and a square 1000x1000 both give 2.
     */
    val orientation: Int
        get() = if (viewWidth == -1 || viewHeight == -1) 0 else if (viewWidth < viewHeight) 1 else 2

    /**
     * Root container for landscape parts (functional part).
     */
    val rootPart: LandscapeRoot
    private val viewsLayer: LandscapePart
    val skyDob: ScreenController
        get() = model.screenController

    val contentWatcher: Task3

    val rootContainer: Atlas?
        get() = contentPart?.atlas

    val views: LandscapePart
        get() = viewsLayer

    /**
     * Error events from contentWatcher, held until flushPendingTasks hands them to their retry
     * callbacks.
     */
    private var pendingTasks = ArrayList<TaskEvent>()

    /**
     * Queues each error event and marks its finish as handled, so the failure waits in
     * pendingTasks for the next flushPendingTasks.
     */
    private val errorListener = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            pendingTasks.add(value)
            value.markFinishHandled()
        }
    }

    private val creationTrace = Exception()

    init {
        setPlay(false)
        rootPart = LandscapeRoot(this)
        viewsLayer = LandscapePart("views")
        // viewsLayer is the first child of rootPart, and setModel places LandscapeView models
        // inside it.
        rootPart.addChild2(viewsLayer)
        name = "landscape"
        contentWatcher = Task3()
        contentWatcher.name = "Landscape content watcher"
        contentWatcher.isWatcher = true
        contentWatcher.onErrorSignal.add(errorListener)
    }

    /**
     * Called from [initialize].
     */
    protected abstract fun doInit()

    /**
     * Must run on the landscape's thread. The stage is assigned before setupPhysicsWorld because
     * that method reads yoStage, which casts stage to LandscapeStage; the info is set before
     * doInit so subclasses can read requiredInfo.
     */
    fun initialize(context: LandscapeContext, landscapeInfo: LandscapeInfo) {
        threadController.checkThread()
        initialized = true
        this.stage = context.stage
        this.context = context
        context.setLandscape(this)
        setInfo(landscapeInfo)
        localPath = landscapeInfo.localPath
        setupPhysicsWorld()
        doInit()
        rootPart.init2()
        signal.dispatch()
        val contextPart = ContextPart(context)
        rootPart.addChild2(contextPart)
        this.contextPart = contextPart
    }

    /**
     * A null info is accepted, after which requiredInfo throws.
     */
    fun setInfo(info: LandscapeInfo?) {
        this.landscapeInfo = info
        threadController.checkThread()
    }

    val requiredAssetsUrl: String
        get() = checkNotNull(assetsUrl)

    val assetsUrl: String?
        get() = if (localPath == null) null else "assets://" + localPath

    /**
     * Where the landscape's own files are
     */
    val basePath: String
        get() = requiredAssetsUrl

    /**
     * A worldId of 0 means no world exists. The first call creates a world and stores its id on
     * the stage, and later calls clear that same world. In both cases a new body with a plane
     * shape is then added.
     */
    fun setupPhysicsWorld() {
        val world = CoroutineManager2.worldFactory.physics
        if (yoStage.worldId == 0L) {
            yoStage.worldId = world.createWorld(9.8f, 0.02f)
        } else {
            world.clearWorld(yoStage.worldId)
        }
        world.addPlaneShape(world.createBody(yoStage.worldId, 0f, 0f, 0f), 0f)
    }

    protected open fun onPreload(parent: Task3) {
    }

    protected open fun onAttaching() {
    }

    val isInitialized: Boolean
        get() = initialized

    fun hasSeasonLoadPending(): Boolean {
        return this.seasonLoadCounter != 0
    }

    fun refreshRoot() {
        rootPart.layout()
    }

    /**
     * Lays the parts out for the view size given to [setViewSize].
     */
    fun applySize() {
        rootPart.layout()
    }

    /**
     * Add child part using distance or pseudo z to evaluate sorting order.
     */
    fun addChildSortedByDistance(container: DisplayContainer, mc: rs.lib.mp.pixi.DisplayObject, distance: Float) {
        // Assumes children are ordered from far to near. The loop stops at the first visible child
        // closer than distance, and mc is inserted before it; invisible children are skipped, and
        // if none is closer, mc goes last. A child's depth is distanceMeters unless pseudoZ is
        // set, in which case pseudoZ is divided by the projector's pixelsPerMeter, or by 1 without
        // a projector. For example, with children at 50, 20 and 5 and a distance of 10, the loop
        // stops at index 2, so mc lands between 20 and 5.
        val n = container.children.size
        var i = 0
        while (i < n) {
            val other = container.getChildAt(i)
            if (other.isVisible) {
                val z = if (other.pseudoZ.isNaN()) other.distanceMeters else other.pseudoZ / (if (model.hasProjector()) model.projector.pixelsPerMeter else 1f)
                if (z < distance) {
                    break
                }
            }
            i++
        }
        container.addChildAt(mc, i)
    }

    /**
     * Throws, with the log history attached, when called more often than beginSeasonLoad.
     * loadedSignal fires on each return to zero, so the sequence begin, begin, release, release
     * fires it once.
     */
    fun releaseSeasonLoad() {
        seasonLoadCounter--
        if (seasonLoadCounter < 0) {
            throw RuntimeException(
                """
                seasonLoadRequestCounter < 0, log...
                ${LogHistory.text}
                """.trimIndent()
            )
        }
        if (seasonLoadCounter == 0) {
            loadedSignal.dispatch()
        }
    }

    fun beginSeasonLoad() {
        seasonLoadCounter++
    }

    fun resetRootPart() {
        rootPart.show()
    }

    /**
     * Dispose landscape.
     */
    override fun doDispose() {
        // The info is disposed only when its thread controller differs from the main one. The
        // physics world is destroyed after super, and worldId is reset to 0 so a later
        // setupPhysicsWorld creates a new world.
        contentWatcher.onErrorSignal.remove(errorListener)
        val info = this.landscapeInfo
        if (info != null && info.threadController != Platform.mainThreadController()) info.dispose()
        super.doDispose()
        CoroutineManager2.worldFactory.physics.destroyWorld(yoStage.worldId)
        yoStage.worldId = 0L
    }

    protected open fun doPlayChange(isPlay: Boolean) {
        // do nothing
    }

    /**
     * Disposes the part tree before the display children; a second call throws.
     */
    override fun doBeforeChildrenDispose() {
        if (rootPart.isDisposed) {
            throw IllegalStateException("rootPart is already disposed")
        }
        rootPart.dispose()
    }

    /**
     * Swaps in a fresh list before retrying, so errors raised during the retries queue for the
     * next flush instead of changing the list being iterated. Events without a retry callback are
     * simply dropped.
     */
    fun flushPendingTasks(forward: Boolean, complete: Boolean) {
        if (pendingTasks.size == 0) return
        val queue = this.pendingTasks
        this.pendingTasks = ArrayList()
        for(e in queue) {
            e.errorRetryCallback?.onRetry(forward, complete)
        }
    }

    val hasPendingTasks: Boolean
        get() = this.pendingTasks.size != 0

    var landscapeIdValue: String?
        get() = landscapeId
        set(id) {
            landscapeId = id
        }

    val yoStage: LandscapeStage
        get() = stage as LandscapeStage

    fun isPlay(): Boolean {
        return play
    }

    /**
     * Repeating the current value does nothing. The value is stored even before initialize or
     * after disposal, but the parts, doPlayChange and playChanged are only notified once the
     * landscape is initialized and while it is not disposed.
     */
    fun setPlay(play: Boolean) {
        if (this.play == play) return
        this.play = play
        if (!initialized) {
            return
        }
        if (!isDisposed) {
            rootPart.propagateVisibility(play)
            doPlayChange(play)
            playChanged.dispatch(null)
        }
    }

    val effectiveHeight: Int
        get() = if (overrideHeight == -1) viewHeight else overrideHeight

    val primaryOffset: Int
        get() = model.landscapeWidth

    val renderer: MpPixiRenderer
        get() = checkNotNull(stage).renderer

    protected fun setContentPart(part: AtlasRenderer?) {
        contentPart = part
    }

    /**
     * Only stores the size; applySize lays the parts out. An unchanged size is ignored, and a zero
     * width or height is logged and leaves the previous size in place.
     */
    fun setViewSize(width: Int, height: Int) {
        if (MathUtils2.isEqual(viewWidth.toFloat(), width.toFloat()) && MathUtils2.isEqual(viewHeight.toFloat(), height.toFloat())) return
        if (width != 0 && height != 0) {
            viewWidth = width
            viewHeight = height
            return
        }
        Log.warn("Landscape.setViewWidth(), unexpected input, viewportWidth=$width, viewportHeight=$height")
    }

    /**
     * Needs initialize to have run, plus non-null info and stage. The three listeners are added
     * only after the part tree and onAttached have finished, and detach removes them again in
     * reverse order.
     */
    fun attach() {
        attached = true
        onAttaching()
        rootPart.attach()
        onAttached()
        requiredInfo.onChange.add(infoChangeListener)
        context.onChange.add(contextChangeListener)
        checkNotNull(stage).onResize.add(stageChangeListener)
    }

    protected open fun onAttached() {
    }

    fun addTask(task: Task2) {
        threadController.checkThread()
        contentWatcher.add(task)
    }

    /**
     * The old model is removed from viewsLayer and unsubscribed. The new one is added only if it
     * is not already a child, and viewsCallback relays its view changes to viewsChanged.
     */
    fun setModel(value: LandscapeView) {
        val oldValue = _model
        if (oldValue === value) return
        if (oldValue != null) {
            viewsLayer.removeChild2(oldValue)
            oldValue.onViewChange.remove(viewsCallback)
        }
        if (viewsLayer !== value.parent) {
            viewsLayer.addChild2(value)
        }
        _model = value
        value.onViewChange.add(viewsCallback)
        modelChanged.dispatch()
    }

    fun getProjector(): Projector {
        return model.projector
    }

    fun setProjector(value: Projector) {
        model.projector = value
    }

    open fun getHorizonY(): Int {
        val landscapeInfo = model.rootTree.contentDob
        // Adds the content's y to height2 scaled by the content's scale; for example, y 100,
        // height2 400 and scale 0.5 give 300.
        return (landscapeInfo.y + model.height2 * landscapeInfo.scale).toInt()
    }

    fun processAction(action: String?) {
        // rootPart only receives the action when canHandleAction returns false.
        if (canHandleAction(action)) return
        rootPart.handleAction(action)
    }

    /**
     * Returns `true` if this landscape handles the action itself.
     */
    open fun canHandleAction(action: String?): Boolean {
        return false
    }

    /**
     * Return action ids supported by this landscape.
     */
    open val actionIds: List<String>
        get() {
            // Throws if the manifest has no actions.
            val actions = checkNotNull(requiredInfo.manifest.actions)
            return actions.ids
        }

    fun createPreloadTask(): Task2 {
        val task = Task3()
        task.name = "Landscape preload, landscape=" + this
        // Subclass tasks are added first through onPreload. If rootPart.collectPreloadTasks
        // returns null, the task is returned without any part tasks.
        onPreload(task)
        task.add(rootPart.collectPreloadTasks() ?: return task)
        return task
    }

    open fun selectTrack(trackId: String) {
    }

    open fun captureShot(shotId: String, callback: Runnable) {
        callback.run()
    }

    private val viewsCallback: () -> Unit = { viewsChanged.dispatch(null) }

    private val infoChangeListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            // Expects a DataEvent carrying a LandscapeInfoDelta; any other payload throws
            // ClassCastException.
            val delta = (value as DataEvent).data as LandscapeInfoDelta
            onInfoChanged(delta)
        }
    }

    private val contextChangeListener = object : ObjectEventListener<DataEvent> {
        override fun onEvent(value: DataEvent) {
            val delta = value.data as FrameDelta
            // Subclasses react through onContextChanged before the parts receive the frame delta.
            onContextChanged()
            rootPart.update(delta)
        }
    }

    private val stageChangeListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            rootPart.notifyStartup()
        }
    }

    protected open fun onInfoChanged(delta: LandscapeInfoDelta) {}

    protected open fun onDetach() {}

    protected open fun onContextChanged() {
    }

    /**
     * Undoes attach. It removes the listeners, disposes the ContextPart that initialize added and
     * detaches the part tree before calling onDetach.
     */
    fun detach() {
        attached = false
        requireStage().onResize.remove(stageChangeListener)
        context.onChange.remove(contextChangeListener)
        requiredInfo.onChange.remove(infoChangeListener)
        contextPart?.dispose()
        rootPart.detach()
        onDetach()
    }

    private val skyTint = rs.lib.mp.event.ObservableProperty<GradientColors?>(null)

    /** The gradient the sky is tinted with, null for the sky's own colours. */
    fun getSkyTint(): rs.lib.mp.event.ObservableProperty<GradientColors?> = skyTint

    /** The frame clock of the landscape's stage. */
    fun getTicker(): time.Ticker = context.stage.ticker

    /** Pixels per landscape unit, the scale the landscape's figures are drawn for. */
    fun getContentScale(): Float = pixelsPerUnit.toFloat()

    /** A sprite of the shared figure [name] in the stage's atlas. */
    fun buildDob(name: String): rs.lib.mp.pixi.DisplayObject = yoStage.uiAtlas.createSprite(name)

    companion object {
        private var sharedDebugFlag = false

        fun isDebugMode(): Boolean {
            return sharedDebugFlag
        }
    }
}
