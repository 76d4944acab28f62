/*
 * Manages a tree of landscape parts, each bound to a display object that is either found by name
 * under its parent's container or created when none matches. A part moves through init2 (takes
 * landscape and context, creates its preload task), start, attach (binds the object, attaches
 * child objects, lays out), detach and dispose4, and each step recurses into children. Children
 * added later are brought up to their parent's step by addChildAt2. A finished preload task
 * decides autoAttach and may attach the part right away. Object positions add the model's pan
 * offset at a ground value taken from the nearest scale up the tree, which is cached and cleared
 * when a scale changes.
 */
package landscape3

import app.services.CrashlyticsFacade
import config.LandscapeConfig
import geom.Vector2
import landscapecontext.FrameDelta
import landscapecontext.LandscapeContext
import core.Log
import math.MathUtils2
import util.NameHashes
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.gl.actor.ChildZOrder
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Sprite2
import rs.lib.mp.pixi.Stage
import rs.lib.mp.task.Task2
import rs.lib.mp.task.Task3
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TimeoutTask
import landscape2.LandscapeStage

/**
 * landscape may be null here; init2 then takes it from the parent. path names the display object
 * under the parent's container, and its first slash splits it into a sub-container path and a
 * name. anchor decides where a created object is inserted.
 */
open class LandscapePart(landscape: Landscape?, protected var path: String?, private val anchor: String? = null) {
    /**
     * When true and no object matches path, doAttachDob returns without creating one, so dob stays
     * null.
     */
    private var skipIfMissing = false
    /**
     * Position the object had when bound; updateDobTransform adds the pan offset to it, and
     * detachDob puts it back.
     */
    private var offset: Vector2? = null
    /**
     * Height of the object when bound; it is the denominator of the vertical stretch in
     * updateDobTransform.
     */
    private var baseScaleY = 0f
    /**
     * When set, the vertical pan offset is taken at this ground value instead of the resolved one.
     */
    protected var fixedY = Float.NaN
    private var scaleYTarget = Float.NaN
    /**
     * Marks hasScaledDescendant as already computed, so hasScaledChild returns it without walking
     * the children.
     */
    private var nestedCacheValid = false
    private var cachedGroundY = Float.NaN
    /**
     * Guards cachedGroundY; resetGroundCache clears both when a scale at or above this part
     * changes.
     */
    private var groundYValid = false
    var wrapInContainer: Boolean = false

    lateinit var landscape: Landscape
    var parent: LandscapePart? = null
    lateinit var context: LandscapeContext

    val context2: LandscapeContext
        get() = context

    /**
     * Object bound while attached; set to null again by detachDob.
     */
    var dob: DisplayObject? = null
    @JvmField
    protected var container: DisplayContainer? = null
    /**
     * Object made by createDob when nothing matched path; it is kept so a later attach reuses the
     * same object.
     */
    protected var fallbackDob: DisplayObject? = null
    var name: String? = null

    private var preloadTask: Task2? = null

    /**
     * When set, init2 neither hooks the task nor sets autoAttach, and collectPreloadTask returns
     * null for this whole subtree; attachChildDobs still attaches the part.
     */
    private var skipPreload = false
    /**
     * True when there is no preload task or after a successful one; a parent attaches a child
     * through attachChildDobs, addChildAt2 or a finished preload only when this is set.
     */
    private var autoAttach = false
    var disposed = false
    val isDisposed: Boolean
        get() = disposed
    private var initialized = false
    var started = false
    var attached = false
    val isAttached: Boolean
        get() = attached
    /**
     * Set by show(); attachShallow uses it to show children of a part that was already shown.
     */
    private var shown = false
    private var adoptExisting = false

    /**
     * True when no object matched path, or when the matched one is an empty container that is not
     * a Sprite2.
     */
    private var emptyDob = false

    /**
     * Offsets at base scale, applied to a created object multiplied by stageScale.
     */
    var offsetX = Float.NaN
    var offsetY = Float.NaN
    open var pseudoZ: Float = Float.NaN
        set(value) {
            // Values that floatEquals treats as equal are ignored, so tiny changes keep the old
            // value.
            if (MathUtils2.floatEquals(field, value)) return
            field = value
        }
    open var scale: Float = Float.NaN
        set(value) {
            if (field == value) return
            field = value
            // Ground values of this part and of descendants without their own scale depend on this
            // value, so their caches are cleared.
            resetGroundCache(this)
        }
    /**
     * Dispatched with null on every detach.
     */
    var changeSignal: MotionSignal<Any?> = MotionSignal<Any?>()
    var children = ArrayList<LandscapePart>()
    /**
     * -1 means no timeout; any other value wraps the collected preload task in a TimeoutTask.
     */
    private var timeout = -1L
    /**
     * Depth in meters; converted to pseudoZ when attached, using the projector's pixelsPerMeter.
     */
    private var pseudoZMeters = Float.NaN
    private var enabled = true

    /**
     * Resolved on first read and then kept, so reparenting later does not change it; a null result
     * is kept too.
     */
    private val lazyModel = lazy {
        this.parent?.model
    }
    /**
     * Throws IllegalStateException while model is null; Kotlin's lazy retries the initializer on
     * the next read after a throw.
     */
    private val lazyModelChecked = lazy {
        checkNotNull(this.model)
    }

    constructor(path: String? = null, anchor: String? = null) : this(null, path, anchor)

    init {
        if (landscape != null) {
            this.landscape = landscape
        }
    }

    /**
     * Runs onStart once, without touching children or attaching.
     */
    private fun startShallow() {
        if (started) {
            Log.warn("LandscapePart.startShallow(), second time call")
            return
        }
        onStart()
        started = true
    }

    /**
     * Hides the object found by path in the parent's container without binding it; used for
     * disabled parts. Needs a parent.
     */
    private fun hideDob() {
        val path = path ?: return
        val dob = DisplayUtil.findByPath(checkNotNull(parent).getContainer(), path)
        dob?.isVisible = false
    }

    private fun attachDob() {
        if (dob != null) {
            Log.warn("LandscapePart.attachDob(), sprite is already attached, this=$this")
            return;
        }
        doAttachDob()
    }

    /**
     * Marks the part attached, binds its object and runs onAttachDob; children are not attached
     * here, only shown if this part was already shown.
     */
    private fun attachShallow() {
        if (attached) {
            Log.warn("LandscapePart.attachShallow(), second call")
            return
        }
        // A missing parent on a non-root part is reported, not thrown, and attaching goes on.
        if (this.parent == null && this !is LandscapeRoot) {
            CrashlyticsFacade.setCustomKey("this", toString())
            CrashlyticsFacade.recordException(IllegalStateException("parent is null"))
        }
        attached = true
        attachDob()
        onAttachDob()

        for (child in children) {
            if (shown) {
                child.show()
            }
        }
    }

    /**
     * Puts the object back at its recorded position, undoing the pan shift: an offset of (10, 20)
     * panned to (15, 18) returns to (10, 20).
     */
    private fun detachDob() {
        val d = checkNotNull(dob)
        removeDobFromContainer()
        offset?.let {
            d.x = it.data[0]
            d.y = it.data[1]
        }
        dob = null
    }

    /**
     * Reuses the existing vector after the first call.
     */
    private fun setOffset(x: Float, y: Float) {
        offset = offset ?: { Vector2(x, y) }()
        offset!!.data[0] = x
        offset!!.data[1] = y
    }

    protected open fun createPreloadTask(): Task2? = null
    protected open fun onDetach() {}

    protected fun setSkipPreload(value: Boolean) {
        this.skipPreload = value
    }

    /**
     * Only the created fallback object is taken out of the display tree; objects found in the art
     * stay where they are.
     */
    protected open fun removeDobFromContainer() {
        val d = fallbackDob ?: return
        val parent = d.parent
        parent?.removeChild(d)
    }

    protected open fun onDispose() {}
    /**
     * This part is always notified; the call recurses only into attached children.
     */
    open fun propagateVisibility(visible: Boolean) {
        this.onVisibilityChanged(visible)
        for (child in this.children) {
            if (child.attached) {
                child.propagateVisibility(visible)
            }
        }
    }

    protected open fun onStartup() {}

    protected fun setPreloadTask(value: Task2?) {
        this.preloadTask = value
    }

    protected open fun onInit() {}

    protected fun setTimeout(value: Long) {
        this.timeout = value
    }

    protected open fun onUpdate(delta: FrameDelta) {}

    /**
     * The value is stored even while detached; attach() converts it then. Example: 30 m with
     * pixelsPerMeter 10 gives pseudoZ 3, and doAttachDob multiplies by 10 again to set the
     * object's pseudoZ to 30.
     */
    fun setPseudoZMeters(value: Float) {
        if (pseudoZMeters == value) return
        pseudoZMeters = value

        if (!attached) return

        val pixelsPerMeter = getModelChecked().projector.pixelsPerMeter
        // A NaN pixelsPerMeter raises IllegalStateException instead of storing a NaN pseudoZ.
        if (pixelsPerMeter.isNaN()) {
            error("LandscapePart.set-pseudoZ(), pixelsPerMeter is null, path=${this.path}")
        }
        pseudoZ = pseudoZMeters / pixelsPerMeter
    }

    protected open fun onLayout() {}
    fun setAdoptExisting(value: Boolean) {
        this.adoptExisting = value
    }

    protected open fun onShow() {}

    fun setSkipIfMissing(value: Boolean) {
        this.skipIfMissing = value
    }

    protected open fun onVisibilityChanged(value: Boolean) {}
    /**
     * Enabling needs a parent and attaches only if the parent is attached and autoAttach is set.
     * Disabling an attached part detaches it and hides its object by path. Disabling a detached
     * part only records the flag.
     */
    fun setEnabled(value: Boolean) {
        if (this.enabled == value) return
        this.enabled = value

        if (value) {
            val parent = checkNotNull(this.parent)
            if (parent.attached) {
                if (autoAttach) {
                    attach()
                }
            }
        } else if (attached) {
            detach()
            hideDob()
        }
    }

    /**
     * x is offset plus the pan offset at the ground value; y uses the pan at fixedY when set. With
     * scaleYTarget, scaleY = (panY(target) - panY + baseScaleY) / baseScaleY: base 100, target pan
     * 30, pan 10 gives (30 - 10 + 100) / 100 = 1.2. With no recorded offset, the object is placed
     * at the pan offset itself.
     */
    protected open fun updateDobTransform() {
        val d = dob ?: return
        val groundY = resolveGroundY()
        var v = getModelChecked().getPanOffset(groundY)
        if (offset != null) {
            d.x = offset!!.data[0] + v.data[0]
            if (!fixedY.isNaN()) {
                v = getModelChecked().getPanOffset(fixedY)
            }
            d.y = offset!!.data[1] + v.data[1]
            var ty = v.data[1]
            if (!scaleYTarget.isNaN()) {
                val scaledY = getModelChecked().getPanOffset(scaleYTarget).data[1]
                ty = (scaledY - ty + baseScaleY) / baseScaleY
                d.scaleY = ty
            }
        } else {
            d.x = v.data[0]
            d.y = v.data[1]
        }
    }


    /**
     * Depth-first search; matchesName is false by default, so only parts whose class overrides it
     * can match.
     */
    fun hasPartNamed(name: String): Boolean {
        if (matchesName(name)) return true
        for (child in children) {
            if (child.hasPartNamed(name)) return true
        }
        return false
    }

    protected open fun matchesName(name: String): Boolean {
        return false
    }

    /**
     * Starts this part, then, if the parent is attached, attaches it (when enabled) or hides its
     * object. Then it starts the children and finally calls onAttached. Needs a parent. If the
     * parent is detached, only onStart and the children's start run. No layout happens here.
     */
    fun start() {
        if (started) {
            Log.warn("LandscapePart.start(), second time call")
            return
        }
        startShallow()

        val parent = checkNotNull(this.parent)
        if (parent.attached) {
            if (enabled) {
                onAttachContainer()
                attachShallow()
            } else {
                hideDob()
            }
        }

        for (child in children) {
            if (!child.started) {
                child.start()
            }
        }

        if (parent.attached) {
            onAttached()
        }
    }

    protected open fun onStart() {

    }

    /**
     * When ownsContainer is false an explicit container is required, and its absence is reported
     * with the landscape id and thrown. Otherwise the explicit container, then the part's own
     * object, then the parent's container is used; a non-container result (such as a sprite bound
     * as dob) throws.
     */
    fun getContainer(): DisplayContainer {
        if (!ownsContainer) {
            return container ?: run {
                val info = landscape.landscapeInfoOrNull
                CrashlyticsFacade.setCustomKey("landscape", info?.id)
                error("container is null unexpectedly, this=$this")
            }
        }
        val d = container ?: dob ?: checkNotNull(parent).getContainer()
        if (d !is DisplayContainer) throw IllegalStateException()
        return d
    }

    /**
     * Only the explicit container counts here, not dob; without one the question goes up to the
     * parent, and a part with neither throws.
     */
    open fun hasContainer(): Boolean {
        if (container == null && !checkNotNull(parent).hasContainer()) return false
        return true
    }

    protected fun getPreloadTask(): Task2? {
        return preloadTask
    }

    fun getRenderer2(): MpPixiRenderer = context.renderer

    val renderer: MpPixiRenderer
        get() = context.renderer

    fun getConfig(): LandscapeConfig {
        return this.landscape.context.config
    }

    fun getStage2(): Stage = checkNotNull(landscape.stage)

    open val stageScale: Float
        get() = getModelChecked().stageScale

    /**
     * Throws while no model can be found up the parent chain.
     */
    fun getModelChecked(): LandscapeView {
        return lazyModelChecked.value
    }

    /**
     * By default the parent's model, read once through lazyModel.
     */
    open val model: LandscapeView?
        get() = lazyModel.value

    /**
     * The view this part is shown in
     */
    val landscapeView: LandscapeView
        get() = getModelChecked()

    fun isEnabled() = enabled

    fun getDisplayConfig(): LandscapeStage {
        return landscape.yoStage
    }

    /**
     * Calls onStartup on this part and every descendant, pre-order, whether attached or not.
     */
    fun notifyStartup() {
        this.onStartup()

        for (child in children) {
            child.notifyStartup()
        }
    }

    /**
     * Throws on a second call. context is set before onInit, and children are initialized before
     * createPreloadTask, so both hooks can rely on them. With skipPreload the task is stored but
     * not hooked, and autoAttach stays false.
     */
    fun init2() {
        if (this.initialized) {
            error("init() called for the second time")
        }
        if (!this::landscape.isInitialized) {
            landscape = checkNotNull(parent).landscape
        }
        this.initialized = true
        this.context = landscape.context
        this.onInit()

        for (child in children) {
            if (!child.initialized) {
                child.init2()
            }
        }

        preloadTask = createPreloadTask()
        if (skipPreload) {
            return
        }

        if (preloadTask == null) {
            autoAttach = true
        }

        val task = preloadTask ?: return

        // Gives unnamed tasks a name that includes the path.
        if (!task.hasName()) {
            task.name = "LandscapePart.preloadTask, path=$path"
        }

        // Only a finish listener is added; nothing in this class starts the task. A failure is
        // reported, but onPreloadFinished still runs. autoAttach follows success, so a failed part
        // never attaches by itself. Clearing the task afterwards keeps dispose4 from cancelling a
        // finished task.
        task.onFinishSignal.add(object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                onPreloadDone(value)
            }

            private fun onPreloadDone(value: TaskEvent) {
                val error = task.error
                if (error != null) {
                    CrashlyticsFacade.setCustomKey("part.name", this@LandscapePart.name)
                    CrashlyticsFacade.setCustomKey("error.internal", error.message)
                    CrashlyticsFacade.recordException(IllegalStateException("LandscapePart load error"))
                }
                autoAttach = task.isSuccess
                this@LandscapePart.onPreloadFinished(task)
                this@LandscapePart.startDirectlyIfNeeded()
                setPreloadTask(null)
            }
        })
    }

    /**
     * Attaches after preload only when enabled, not yet attached, the parent is attached and the
     * preload succeeded.
     */
    private fun startDirectlyIfNeeded() {
        if (!enabled || attached) {
            return
        }
        if (parent?.attached == true && autoAttach) {
            this.attach()
        }
    }

    fun isEmptyDob() = emptyDob

    private var hasScaledDescendant = false

    /**
     * True when any descendant has its own scale; the answer is computed once and then returned
     * from the cache.
     */
    fun hasScaledChild(): Boolean {
        if (nestedCacheValid) {
            return hasScaledDescendant
        }
        var result = false
        for (child in children) {
            if (!child.scale.isNaN() || child.hasScaledChild()) {
                result = true
                break
            }
        }
        hasScaledDescendant = result
        nestedCacheValid = true
        return result
    }

    /**
     * Removing from the old parent first also detaches the child. Index -1 appends. The child then
     * catches up: init2 if this part is initialized, start if started. Because start attaches
     * whenever the parent is attached and the child is enabled, the last autoAttach check only
     * matters for a child that start left detached.
     */
    fun addChildAt2(index: Int, child: LandscapePart) {
        val old = child.parent
        old?.removeChild2(child)
        if (index != -1) {
            children.add(index, child)
        } else {
            children.add(child)
        }
        child.parent = this
        if (initialized && !child.initialized) {
            child.init2()
        }
        if (started && !child.started) {
            child.start()
        }
        if (attached && !child.attached && child.autoAttach) {
            child.attach()
        }
    }

    open fun isPlaying(): Boolean {
        return this::landscape.isInitialized && landscape.isPlay()
    }

    fun addChild2(child: LandscapePart) {
        this.addChildAt2(-1, child)
    }

    fun isAutoAttach() = this.autoAttach

    /**
     * Starts the part shallowly if needed, with children left unstarted, and converts
     * pseudoZMeters before binding so doAttachDob sees pseudoZ. It ends with onAttached and
     * layout.
     */
    open fun attach() {
        if (this.parent == null && this !is LandscapeRoot) {
            CrashlyticsFacade.setCustomKey("this", toString())
            CrashlyticsFacade.recordException(IllegalStateException("parent is null"))
        }
        if (!started) {
            startShallow()
        }

        if (attached) {
            Log.warn("LandscapePart.attach(), second call")
            return
        }

        if (!pseudoZMeters.isNaN()) {
            this.pseudoZ = pseudoZMeters / getModelChecked().projector.pixelsPerMeter
        }

        attachShallow()

        if (this.adoptExisting) {
            // Moves objects from the parent of this part's container into the container when their
            // name equals a child's relative path, so those children find their art here. The
            // matches are collected first because moving them while looping would change the list
            // being looped over.
            val parentContainer = this.getContainer().requireParent()
            val list = ArrayList<DisplayObject>()
            for (e in parentContainer.children) {
                for (child in children) {
                    if (child.path?.startsWith("/") == true) {
                        continue
                    }
                    if (e.name == child.path) {
                        list.add(e)
                    }
                }
            }
            // add matching objects to this part container
            for (e in list) {
                this.getContainer().addChild(e)
            }
        }


        // When the part does not own its container, its children are attached later by
        // setContainer.
        if (ownsContainer) {
            onAttachContainer()
            attachChildDobs()
        }
        this.onAttached()
        this.layout()
    }

    /**
     * Detached parts skip the whole subtree; detached children also return early on their own.
     */
    fun update(delta: FrameDelta) {
        if (!attached) return

        this.onUpdate(delta)
        for (child in children) {
            child.update(delta)
        }
    }

    /**
     * When false, getContainer requires an explicit container and attach leaves child objects to
     * setContainer.
     */
    protected var ownsContainer = true

    protected open fun onAttachContainer() {

    }

    /**
     * Enabled, detached children that skip preload or have autoAttach are attached. Those whose
     * object already exists in the container attach during the loop in child order, and those
     * needing a created object (including paths starting with "/") are deferred until after.
     * Disabled children get their object hidden.
     */
    protected fun attachChildDobs() {
        val list = ArrayList<LandscapePart>()
        for (child in children) {
            var hasDob = false
            val path = child.path
            if (path != null) {
                if (!path.startsWith("/")) {
                    val container = getContainer()
                    val hash = NameHashes.nameHash(path)
                    var found: DisplayObject? = null
                    for (candidate in container.children) {
                        if (candidate.nameHash == hash) {
                            found = candidate
                            break
                        }
                    }
                    hasDob = found != null
                }
            }
            if (child.isEnabled()) {
                if (!child.attached && (child.skipPreload || child.autoAttach)) {
                    if (!hasDob) {
                        list.add(child)
                    } else {
                        child.attach()
                    }
                }
            } else {
                child.hideDob()
            }
        }
        for (c in list) {
            c.attach()
        }
    }

    protected open fun onAttached() {
    }

    /**
     * Does nothing before start; recurses only into attached, enabled children.
     */
    fun layout() {
        if (!started) return

        this.onLayout()

        for (child in children) {
            if (child.attached && child.isEnabled()) {
                child.layout()
            }
        }
    }

    /**
     * shown is set after the children are handled, so children attached later are shown through
     * attachShallow.
     */
    fun show() {
        this.onShow()
        for (child in children) {
            if (child.attached) {
                child.show()
            }
        }
        shown = true
    }

    open fun updateTransform() {
        updateDobTransform()
    }

    fun requireDob(dobName: String): DisplayObject {
        return checkNotNull(findDob(dobName))
    }

    /**
     * Ignores a child of another parent and detaches the child before removing it. A child still
     * attached afterwards is reported, not thrown.
     */
    fun removeChild2(child: LandscapePart) {
        if (child.parent != this) {
            return
        }
        if (child.attached) {
            child.detach()
        }

        val indexOf = children.indexOf(child)
        if (indexOf != -1) {
            children.removeAt(indexOf)
        } else {
            Log.warn("LandscapePart.remove(), child not found in parent array.")
        }
        child.parent = null

        if (child.attached) {
            CrashlyticsFacade.setCustomKey("child", child.toString())
            CrashlyticsFacade.recordException(IllegalStateException("child is attached after removal"))
        }
    }

    /**
     * Asks the parent by default, so the lookup climbs until a class that overrides it; a part
     * with no parent throws.
     */
    open fun findDob(dobName: String?): DisplayObject? {
        return checkNotNull(this.parent).findDob(dobName)
    }

    /**
     * dispose4 removes each child from this list through removeChild2, so the list shrinks. The
     * counter ends the loop after 1000 passes if a child stays in the list.
     */
    fun removeAllChildren() {
        var n = 1000
        while (children.size != 0) {
            children[0].dispose4()
            n -= 1
            if (n < 0) {
                Log.warn("infinite loop in LandscapePart")
                break
            }
        }
        children = ArrayList()
    }

    /**
     * attached is cleared first and children are detached before this part dispatches
     * changeSignal, runs onDetach and releases its object.
     */
    open fun detach() {
        if (!attached) {
            Log.warn("LandscapePart.detach(), part is not attached")
            return
        }
        this.attached = false
        detachChildren()

        this.changeSignal.dispatch(null)
        this.onDetach()
        if (this.dob != null) {
            detachDob()
        }
    }

    /**
     * A part's own task is returned alone when no child has one. Otherwise a Task3 holds the own
     * task first, then each child's task in child order. Example: no own task and two children
     * with tasks gives a composite of those two. The timeout wraps only this level's result;
     * children's timeouts wrap their own tasks.
     */
    fun collectPreloadTask(): Task2? {
        if (skipPreload) return null
        var task = preloadTask
        var composite: Task3? = null
        for (child in children) {
            val childTask = child.collectPreloadTask()
            if (childTask != null) {
                if (composite == null) {
                    composite = Task3()
                    composite.name = "LandscapePart.requestCompositePreloadTask(), c, LandscapePart=$this"
                    if (task != null) {
                        composite.add(task)
                    }
                    task = composite
                }
                composite.add(childTask)
            }
        }
        var result = task
        if (timeout != -1L && result != null) {
            result = TimeoutTask(timeout, result)
        }
        return result
    }

    protected fun detachChildren() {
        // Iterates a copy because detaching can change the children list.
        val list = ArrayList<LandscapePart>(children)
        for (child in list) {
            if (child.attached) {
                child.detach()
            }
        }
    }

    /**
     * Climbs to the first part with a scale, stopping at the root and using its scale. Example:
     * this and the parent are NaN and the grandparent has 0.8, so the result is 0.8, cached until
     * that scale changes. The root itself returns NaN without caching.
     */
    protected fun resolveGroundY(): Float {
        if (groundYValid) {
            return cachedGroundY
        }
        val root = landscape.rootPart
        if (this === root) return Float.NaN

        var value = scale
        var part: LandscapePart = this
        while (value.isNaN() && part !== root) {
            part = checkNotNull(part.parent)
            value = part.scale
        }
        cachedGroundY = value
        groundYValid = true
        return value
    }

    fun getDobOrThrow(): DisplayObject {
        return checkNotNull(this.dob)
    }

    /**
     * A running preload task is cancelled and disposed, then the part is detached and its children
     * disposed before onDispose runs; removal from the parent comes last.
     */
    open fun dispose4() {
        val task = preloadTask
        if (task != null) {
            if (task.isRunning) {
                task.cancel()
            }
            task.dispose()
        }
        if (this.attached) {
            detach()
        }
        removeAllChildren()
        onDispose()
        val parent = parent
        if (parent != null) {
            parent.removeChild2(this)
            this.parent = null
        }
        disposed = true
    }

    fun requireParent2(): LandscapePart {
        return checkNotNull(parent)
    }

    /**
     * Throws after preload has finished, since the finish listener clears the task.
     */
    fun requirePreloadTask(): Task2 = preloadTask ?: error("preloadTask missing for $name")

    protected open fun onPreloadFinished(preloadTask: Task2) {

    }

    /**
     * The same container is a no-op. Replacing a container detaches the children and calls
     * onContainerRemoved first. Child objects are attached only if the part is attached and the
     * new container already has children.
     */
    fun setContainer(ob: DisplayContainer) {
        if (container === ob) {
            return
        }
        if (container != null) {
            detachChildren()
            onContainerRemoved()
        }
        container = ob
        if (!this.attached) {
            return;
        }
        if (ob.children.size != 0) {
            onAttachContainer()
            attachChildDobs()
        }
    }

    protected open fun onContainerRemoved() {

    }

    protected open fun onAttachDob() {

    }

    /**
     * "a/b" finds "a" by path under the parent's container and then looks for "b" among its direct
     * children by name hash. Only the first slash splits, so "a/b/c" looks for "b/c" inside "a".
     */
    protected open fun doAttachDob() {
        val path = this.path ?: return
        var parentContainer = checkNotNull(parent?.getContainer())
        var dobPath = path
        if (path.indexOf("/") != -1) {
            dobPath = path.substring(path.indexOf("/") + 1)
            val parentPath = path.substring(0, path.indexOf("/"))
            val parentDob = DisplayUtil.findByPath(parentContainer, parentPath)
            if (parentDob !is DisplayContainer) {
                Log.warn("LandscapePart.doAttachDob(), parent is not container")
                return;
            }
            parentContainer = parentDob
        }

        val hash = NameHashes.nameHash(dobPath)
        var e: DisplayObject? = null
        for (o in parentContainer.children) {
            if (o.nameHash == hash) {
                e = o
                break
            }
        }
        emptyDob = e == null
        if (e == null && skipIfMissing) {
            return
        }
        val model = this.model
        // Without a projector the factor is 1, so pseudoZ is used as it is.
        val ppm = if (model != null && model.hasProjector()) model.projector.pixelsPerMeter else 1f

        val result: DisplayObject
        if (e != null) {
            var found: DisplayObject = e
            val isContainer = found is DisplayContainer
            // put a non-container dob into a new container at its place
            if (!isContainer && wrapInContainer) {
                val wrapper = DisplayContainer()
                wrapper.x = found.x
                wrapper.y = found.y
                wrapper.name = found.name
                if (isContainer) {
                    wrapper.isInteractive = (found as DisplayContainer).isInteractive
                }
                val indexOf = parentContainer.children.indexOf(found)
                found.x = 0f
                found.y = 0f
                found.name = "content"
                wrapper.addChild(found)
                parentContainer.addChildAt(wrapper, indexOf)
                found = wrapper
            }
            emptyDob = found is DisplayContainer && found !is Sprite2 && found.children.size == 0
            found.isVisible = true
            if (!pseudoZ.isNaN()) {
                found.pseudoZ = pseudoZ * ppm
            }
            dob = found
            result = found
        } else {
            // Reusing the fallback object keeps one created object across detach and reattach.
            var created = fallbackDob
            if (created == null) {
                created = checkNotNull(createDob())
                fallbackDob = created
            }
            if (!pseudoZ.isNaN()) {
                created.pseudoZ = pseudoZ * ppm
            }
            dob = created
            if (!pseudoZ.isNaN()) {
                created.pseudoZ = pseudoZ * ppm
            }
            if (model != null) {
                val stageScale = model.stageScale
                // Example: offsetX 50 with stageScale 2 puts the object at x 100.
                if (!offsetX.isNaN()) {
                    created.x = offsetX * stageScale
                }
                if (!offsetY.isNaN()) {
                    created.y = offsetY * stageScale
                }
            }
            created.name = dobPath
            // No anchor: inserted by pseudoZ when set, else appended. "#first": index 0. Another
            // anchor takes the anchor's index, so [sky, hills, tree] with anchor "hills" becomes
            // [sky, created, hills, tree]. If the anchor is not found, index size - 1 is used
            // instead.
            if (anchor == null) {
                if (!created.pseudoZ.isNaN()) {
                    ChildZOrder.insertByPseudoZ(parentContainer, created)
                } else {
                    parentContainer.addChild(created)
                }
            } else if (anchor != "#first") {
                val anchorHash = NameHashes.nameHash(anchor)
                var anchorObj: DisplayObject? = null
                for (candidate in parentContainer.children) {
                    if (candidate.nameHash == anchorHash) {
                        anchorObj = candidate
                        break
                    }
                }
                var anchorIndex = parentContainer.children.size - 1
                if (anchorObj == null) {
                    Log.warn("LandscapePart.doAttachDob(), anchor not found, path=$path, anchor=$anchor")
                } else {
                    anchorIndex = parentContainer.children.indexOf(anchorObj)
                    if (anchorIndex == -1) {
                        Log.warn("LandscapePart, anchorIndex = -1, path=$path, anchor=$anchor")
                        anchorIndex = parentContainer.children.size - 1
                    }
                }
                parentContainer.addChildAt(created, anchorIndex)
            } else {
                parentContainer.addChildAt(created, 0)
            }
            result = created
        }
        // Records the final position as the offset and the object's height as the base for
        // vertical stretching.
        setOffset(result.x, result.y)
        val d = checkNotNull(dob)
        baseScaleY = DisplayUtil.getHeightOf(d)
    }

    protected open fun createDob(): DisplayObject? {
        return DisplayContainer()
    }

    /**
     * A null object is reported and skipped instead of thrown.
     */
    protected fun tintGround(ob: DisplayObject?, distance: Float) {
        if (ob == null) {
            CrashlyticsFacade.recordException(IllegalArgumentException("ob is null"))
            return
        }
        applyColorTransform2(ob, distance, "ground")
    }

    /**
     * The context fills the object's color transform for the given distance and layer, then the
     * object applies it.
     */
    protected fun applyColorTransform2(ob: DisplayObject, distance: Float, layer: String) {
        val fs = ob.requestColorTransform()
        context.computeColorTransform(fs, distance, layer)
        ob.applyColorTransform()
    }

    override fun toString(): String {
        if (name != null) {
            return super.toString() + ", name=" + name
        } else {
            return super.toString()
        }
    }

    /** The art layer the part is drawn on; null for its parent's. */
    private var layerName: String? = null

    fun setLayerName(name: String?) {
        layerName = name
    }

    companion object {
        /**
         * Invalidates cached ground values below a part whose scale changed. A child with its own
         * scale is skipped because its cache never depended on the ancestor. A child whose cache
         * is invalid is descended into too: its descendants may have cached the value on their own.
         */
        private fun resetGroundCache(part: LandscapePart) {
            part.cachedGroundY = Float.NaN
            part.groundYValid = false
            for (child in part.children) {
                if (!child.scale.isNaN()) continue
                resetGroundCache(child)
            }
        }
    }

    /** The stage scale that offsets given at base scale are multiplied by. */
    fun computeScale(): Float = stageScale

    /** How far away the part stands, for its light and fog: its pseudo z. */
    fun distance(): Float = pseudoZ

    /**
     * Same as addChild2: appends, with the same reparenting and catch-up steps.
     */
    fun addPart(part: LandscapePart) {
        addChild2(part)
    }
}
