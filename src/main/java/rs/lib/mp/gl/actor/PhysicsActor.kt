/*
 * Wraps one display object in a container that keeps its own world position (worldX, worldY,
 * worldZ) and maps it to screen coordinates through an optional projector, which also sets the
 * depth scale and the draw order among siblings. Scripts drive behaviour: at most one runs at a
 * time, a second can wait in a queue, and both follow the isPlay flag and the ticker subscription.
 * Pointer events flow through doMotion, which tracks press and drag state, starts a drag script
 * and turns a release without drag into a tap. Optional bodies from the shared physics world are
 * created by the add*Shape methods, and frameUpdate copies their transforms back onto the actor
 * each frame.
 */
package rs.lib.mp.gl.actor

import script.Script
import build.BuildFlags
import time.Ticker
import kotlin.math.max
import p6.Projector
import geom.Vector2
import geom.Vector3
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.QuadBatch
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RectangleOutline
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.pixi.SplineStroke
import core.Log
import v5.PhysicsManager

/**
 * Display actor with world coordinates, scripts and optional physics bodies.
 */
open class PhysicsActor(content: DisplayObject?) : DisplayContainer() {

    /**
     * View object. Actor has own coordinates, rotation and scaling.
     */
    @JvmField
    var content: DisplayObject = content ?: throw RuntimeException("dob is null")

    /**
     * EVENT_EXIT is the event type of the ActorEvent that exited() sends through onExit.
     */
    companion object {
        const val EVENT_EXIT = "exit"

        /**
         * Returns worldZ for actors, pseudoZ for other display objects.
         */
        @JvmStatic
        fun getDobZ(dob: DisplayObject): Float =
            when (dob) {
                is PhysicsActor -> dob.worldZ
                else -> dob.pseudoZ
            }
    }

    /**
     * true to automatically dispose when remove from stage
     */
    @JvmField
    var autodispose = false

    /**
     * X axis acceleration.
     */
    var ax = 0f

    /**
     * Creates the drag script when the actor is pressed.
     */
    var createDragScript: ((actor: PhysicsActor) -> Any?)? = null

    /**
     * Drag script when actor is dragged. Only one dragging is allowed a time.
     */
    private var dragScript: Actor2dScript? = null

    /**
     * The point of Actor when press starts. Null, if the actor is not pressed.
     */
    var dragStartPoint: Vector2? = null
        /**
         * Setter is private, so press state changes only in doMotion; onPressChange fires only on
         * a real change, so a repeated null on release sends nothing.
         */
        private set(value) {
            if (field == value) return
            field = value
            onPressChange.dispatch()
        }

    /**
     * true to flip the object horizontally. Sprite changed other way, but coordinates is as they were.
     */
    var isFlipX = false
        set(value) {
            // The flip is applied through updateScale, which combines it with direction,
            // mcDirection and depth scale, so the view flips while worldX stays the same.
            if (field == value) return
            field = value
            updateScale()
            onFlipX.dispatch()
        }

    /**
     * Actor height.
     */
    var height = 0f

    /**
     * Created lazily by updateHitRectView and set back to null when the outline is no longer
     * wanted.
     */
    var hitRectView: RectangleOutline? = null

    /**
     * True, to show hitRect as a rectangle around Actor.
     */
    var isHitRectVisible = false
        set(value) {
            // Showing or hiding also depends on hitRect and on content being attached, which
            // updateHitRectView checks.
            if (field == value) return
            field = value
            updateHitRectView()
        }

    /**
     * True when horizontal drag operation occurs.
     */
    var isHorizontalDragged = false

    /**
     * True if Actor is idle. A scheduled script then starts at once instead of being queued.
     */
    var isIdle = false

    /**
     * Passed to scripts started with runScript.
     */
    open var isPlaySimulation = false

    /**
     * True when vertical drag operation occurs.
     */
    var isVerticalDragged = false

    /**
     * True to update z order every time when worldZ is changed.
     */
    var isZOrderUpdateEnabled = false

    /**
     * Never read or written by any method shown here.
     */
    private var locationTransform: LocationTransform? = null

    /**
     * Script queued to run after the current one.
     */
    private var nextScript: Script? = null

    /**
     * When null, world coordinates are copied to screen coordinates unchanged and the depth scale
     * is 1.
     */
    var projector: Projector? = null

    /**
     * Keep current script, prohibit running two script simultaneously.
     */
    var script: Script? = null
        set(value) {
            // Moves the finish listener from the old script to the new one, so only the current
            // script can clear itself or start the queued one; the new script also picks up
            // isPlay.
            if (field == value) return
            field?.onFinish?.remove(onScriptFinish)
            field = value
            value?.onFinish?.add(onScriptFinish)
            updateScriptPlayState()
        }

    /**
     * Actor target velocity.
     */
    var targetVx = 0f

    /**
     * Keep reference to ticker.
     */
    var ticker: Ticker? = null
        set(value) {
            // Only subscribes to a new ticker while playing; when isPlay changes later, its setter
            // adds or removes the same listener.
            if (field == value) return
            field?.onTick?.remove(onTickerTick)
            field = value
            if (value == null) return
            if (isPlay) value.onTick.add(onTickerTick)
        }

    @JvmField
    var toHoldOnPress = false

    /**
     * X axis velocity.
     */
    @JvmField
    var vx = 0f

    /**
     * Y axis velocity.
     */
    @JvmField
    var vy = 0f

    /**
     * Z axis velocity.
     */
    @JvmField
    var vz = 0f

    /**
     * Actor width.
     */
    var width = 0f

    /**
     * Origin point x coord.
     */
    var worldX = 0f
        set(value) {
            // With a projector the screen x depends on worldZ as well, e.g. projectX(10, 5);
            // without one, worldX is written to x directly.
            if (field == value) return
            field = value
            projector?.let {
                super.x = it.projectX(value, worldZ)
            } ?: {
                super.x = value
            }()
        }

    /**
     * Origin point y coord.
     */
    var worldY = 0f
        set(value) {
            // Same mapping as worldX, through projectY at the current worldZ.
            if (field == value) return
            field = value
            projector?.let {
                super.y = it.projectY(value, worldZ)
            } ?: {
                super.y = value
            }()
        }

    /**
     * Level z Coord
     */
    var worldZ = 0f
        set(value) {
            // Depth takes part in both projections, so x and y are recomputed from the stored
            // worldX and worldY; draw order and depth scale are then updated as well.
            if (field == value) return
            field = value

            projector?.let {
                super.x = it.projectX(worldX, value)
                super.y = it.projectY(worldY, value)
            }
            if (isZOrderUpdateEnabled) updateZOrder()
            updateScale()
        }

    /**
     * Dispatched when a control point is reached.
     */
    @JvmField
    var onControlPoint = MotionSignal<Any?>()

    /**
     * Dispatched when Actor has exited.
     */
    @JvmField
    val onExit = MotionSignal<Any?>()

    /**
     * Dispatch when the actor is flipped.
     */
    @JvmField
    var onFlipX = Signal()

    /**
     * Dispatch when the actor is pressed or released.
     */
    @JvmField
    var onPressChange = Signal()

    /**
     * Dispatched when the actor is tapped.
     */
    @JvmField
    var onTap = MotionSignal<Any?>()

    /**
     * Ids of bodies in the physics world; index 0 is the body read by frameUpdate for rectangle
     * and quad content, while a rope has one id per point.
     */
    private val physicsBodyList = ArrayList<Long>()

    val physicsBody: List<Long> get() = physicsBodyList

    /**
     * Scale set by callers; updateScale combines it with the depth scale and the flip to get the
     * scale actually shown.
     */
    private var _scaleX = 1f

    private var _scaleY = 1f

    @JvmField
    var toDisposeOnExit = true

    /**
     * When actor is wholly disposed.
     */
    @JvmField
    var onDisposed = MotionSignal<Any?>()

    /**
     * Display object Y property projection.
     */
    private val onYProjectionChange = ObjectEventListener<Any?> {
        // Registered in doAdded and removed in doRemoved, so y is recomputed from world
        // coordinates whenever the projector signals a change.
        super.y = checkNotNull(projector).projectY(worldY, worldZ)
    }

    /**
     * On Ticker tick event, when playing.
     */
    private val onTickerTick = ObjectEventListener<Any?> {
        // Ticks may still arrive after disposal, and they are ignored.
        if (isDisposed) return@ObjectEventListener
        tick(checkNotNull(ticker).delta)
    }

    /**
     * Animation can play or pause.
     */
    open var isPlay = true
        set(value) {
            // The ticker subscription follows the flag, so a paused actor gets no tick calls;
            // doPlayChange is not called while the actor is being added to the stage.
            if (field == value) return
            field = value
            if (value) {
                ticker?.onTick?.add(onTickerTick)
            } else {
                ticker?.onTick?.remove(onTickerTick)
            }
            updateScriptPlayState()
            if (!isAddingToStage) {
                doPlayChange(value)
            }
        }

    /**
     * On Script Finish. Clear script reference, and unless the script was cancelled,
     * start the queued script.
     */
    private val onScriptFinish = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            // The script is read from the event, not from the field, so a script that is no longer
            // current is recognised and ignored.
            val e = value as Script.FinishEvent
            val script = e.script
            // A listener used once; it detaches itself so a finished script keeps no reference
            // back to the actor.
            script.onFinish.remove(this)
            if (this@PhysicsActor.script !== script) return

            this@PhysicsActor.script = null
            // A cancelled script clears the slot but does not start the queued one; only a normal
            // finish moves on to nextScript.
            if (script.isCanceled) return
            if (nextScript != null) {
                val tmp = nextScript
                nextScript = null
                switchToScript(tmp!!)
            }
        }
    }

    /**
     * To which side the object is facing. It is view object direction.
     */
    open var direction = 2
        set(value) {
            // Values 2 and 3 give directionSign +1; any other value gives -1.
            if (field == value) return
            field = value
            updateScale()
        }

    /**
     * Multi action movie clip has own facing direction.
     */
    var mcDirection = 2
        set(value) {
            if (field == value) return
            field = value
            updateScale()
        }

    val container: DisplayContainer
        get() = content as DisplayContainer

    /**
     * For example direction 3 gives 1 and direction 0 gives -1.
     */
    val directionSign: Int
        get() = if (direction != 2 && direction != 3) -1 else 1

    /**
     * Scale actually applied to the display object, including depth scale and flip sign.
     */
    val dobScale: Float
        get() = super.scaleX

    val isDragged: Boolean
        get() = isHorizontalDragged || isVerticalDragged

    /**
     * Return true when dragStartPoint not null
     */
    val isPressed: Boolean
        get() = dragStartPoint != null

    /**
     * Setting scale writes both axes; the getter returns only the stored x part, without depth
     * scale or flip.
     */
    override var scale: Float
        get() = _scaleX
        set(value) {
            _scaleY = value
            _scaleX = value
            updateScale()
        }

    override var scaleX: Float
        get() = super.scaleX
        set(value) {
            _scaleX = value
            updateScale()
        }

    override var scaleY: Float
        get() = super.scaleY
        set(value) {
            _scaleY = value
            updateScale()
        }

    val screenPosition: Vector2
        get() = Vector2(screenX, screenY)

    /**
     * Screen coordinates are converted back to worldX at the current worldZ, and the worldX setter
     * then projects them again to set x.
     */
    var screenX: Float
        get() = super.x
        set(value) =
            projector?.let {
                worldX = it.unprojectX(value, worldZ)
            } ?: {
                worldX = value
            }()

    var screenY: Float
        get() = super.y
        set(value) =
            projector?.let {
                worldY = it.unprojectY(value, worldZ)
            } ?: {
                worldY = value
            }()

    val soundPan: Float
        get() {
            // Converts the local origin to global coordinates and maps stage x from 0..width to
            // -1..1; e.g. x = width/2 gives 0.
            val point = Vector2()
            localToGlobal(point, point)
            return point.data[0] / requireStage().width * 2 - 1
        }

    var worldPosition: Vector3
        get() = Vector3(worldX, worldY, worldZ)
        set(v) {
            // Components are assigned in order x, y, z; with a projector, x and y are first
            // projected at the old z, and then the worldZ setter projects both again.
            worldX = v.data[0]
            worldY = v.data[1]
            worldZ = v.data[2]
        }

    var worldPositionXY: Vector2
        get() = Vector2(worldX, worldY)
        set(v) {
            worldX = v.data[0]
            worldY = v.data[1]
        }

    var worldPositionXZ: Vector2
        get() = Vector2(worldX, worldZ)
        set(v) {
            worldX = v.data[0]
            worldZ = v.data[1]
        }

    val zScale: Float
        get() = projector?.scaleAt(worldZ) ?: 1.0f

    /**
     * Called through onFinishCallback of the drag script, so a later press can create a new one.
     */
    private fun clearDragScript(script: Script) {
        dragScript = null
    }

    /**
     * A control point is announced first, even if nothing is queued.
     */
    private fun startNextScript() {
        // notify script controlPoint
        onControlPoint.dispatch(null)

        val s = nextScript ?: return
        script?.let {
            // A non-interruptible current script keeps running and the queued script waits.
            if (!it.interruptible) return
            it.cancel()
            // If cancelling did not clear the script through the finish listener, the queued
            // script is kept for later.
            if (script != null) return
        }
        nextScript = null
        switchToScript(s)
    }

    /**
     * Runs the script now, or queues it after the current script when [queue] is set and the actor is not idle.
     * A previously queued script is cancelled.
     * @param next new script, which will be executed.
     */
    private fun scheduleScript(next: Script, queue: Boolean) {
        // Scheduling a script that is already current or queued does nothing, so it is never
        // started twice.
        if (script === next || this.nextScript === next) return
        this.nextScript?.let {
            it.cancel()
            nextScript = null
        }
        // queue behind the current script
        if (queue && script != null && !isIdle) {
            // Queued only when asked, when a script is running and the actor is not idle; e.g.
            // runNextScript while walking waits, but an idle actor starts at once.
            nextScript = next
        } else {
            switchToScript(next)
        }
    }

    /**
     * Cancels the current script, saves the new one and starts it.
     * @param next new script.
     */
    private fun switchToScript(next: Script) {
        script?.let {
            // The field is cleared before cancel, so the setter first removes the finish listener;
            // cancelling then cannot start nextScript.
            script = null
            it.cancel()
        }
        script = next
        next.start()
    }

    private fun updateScale() {
        // Only directions 1 and 2 that differ from the clip's own direction flip the view; isFlipX
        // then toggles that result. E.g. direction 1, mcDirection 2, isFlipX false gives a flip,
        // and with _scaleX 2 and zScale 0.5, scaleX becomes -1.
        val directionChanged = (direction != mcDirection) && (direction == 1 || direction == 2)
        val localFlipX = (isFlipX && !directionChanged) || (!isFlipX && directionChanged)
        val zScale = projector?.scaleAt(worldZ) ?: 1f
        super.scaleX = _scaleX * zScale * (if (localFlipX) -1 else 1)
        super.scaleY = _scaleY * zScale
    }

    private fun updateHitRectView() {
        val willChange = isHitRectVisible && hitRect != null
        var hitRectView = hitRectView
        // The outline is created or dropped only when the wanted state differs from whether one
        // exists.
        if (willChange != (hitRectView != null)) {
            if (willChange) {
                if (hitRectView == null) {
                    hitRectView = RectangleOutline()
                    hitRectView.color = 0xff9900
                    hitRectView.alpha = 0.5f
                    this.hitRectView = hitRectView
                }
            } else {
                hitRectView = null
                this.hitRectView = null
            }
        }
        hitRectView?.let {
            // The outline is attached only while content has a parent, i.e. between doAdded and
            // doRemoved.
            val willAdd = willChange && content.parent != null
            if ((it.parent != null) != willAdd) {
                if (willAdd) {
                    addChild(it)
                } else {
                    removeChild(it)
                }
            }
            if (it.parent != null) {
                val rect = hitRect
                if (rect != null) {
                    it.x = rect.x
                    it.y = rect.y
                    it.width = rect.width
                    it.height = rect.height
                }
            }
        }
    }

    private fun updateScriptPlayState() {
        val isPlay = isPlay
        script?.isPlay = isPlay
    }

    fun addBoxShape(
        offset: Float,
        friction: Float = 0.4f,
        density: Float = 1.0f,
        restitution: Float = 0.0f,
        linearDamping: Float = 0.0f,
        angularDamping: Float = 0.0f,
    ) {
        // check that object is rect
        val r = checkNotNull(content as? Rectangle)
        // Any earlier body ids are dropped from the list here; only the new box body is kept.
        physicsBodyList.clear()
        val stage = checkNotNull(stage)
        val physics = PhysicsManager.instance
        val world = physics.world
        // The body starts at the current world position and rotation; stage.time comes from the
        // stage, which must be set, or checkNotNull throws.
        val bodyId = world.createBody(stage.time, worldX, worldY, rotation, friction, density, restitution, linearDamping, angularDamping)
        world.addBoxShape(bodyId, r.width, r.height, offset)
        physicsBodyList.add(bodyId)
    }

    fun addConvexShape(
        offset: Float,
        friction: Float = 0.4f,
        density: Float = 1.0f,
        restitution: Float = 0.0f,
        linearDamping: Float = 0.0f,
        angularDamping: Float = 0.0f,
    ) {
        // check that object is a quad batch
        val batch = checkNotNull(content as? QuadBatch)
        physicsBodyList.clear()
        val stage = checkNotNull(stage)
        val physics = PhysicsManager.instance
        val world = physics.world
        val bodyId = world.createBody(stage.time, worldX, worldY, rotation, friction, density, restitution, linearDamping, angularDamping)
        // interleaved x, y coordinates of the vertices
        val count = batch.vertices.size * 2
        val coords = FloatArray(count)
        for (i in 0 until count) {
            coords[i] = if (i % 2 == 0) batch.vertices[i / 2].data[0] else batch.vertices[i / 2].data[1]
        }
        world.addConvexShape(bodyId, coords, offset)
        physicsBodyList.add(bodyId)
    }

    /**
     * Width and height area use for hitRect. -1 selects the default minimum size.
     */
    @JvmOverloads
    fun autoSizeAndHitArea(minWidth: Int = -1, minHeight: Int = -1) {
        // Default minimum is 30 scaled by density; e.g. density 2 gives 60.
        val minWidth = if (minWidth == -1) (BuildFlags.densityScale() * 30).toInt() else minWidth
        val minHeight = if (minHeight == -1) (BuildFlags.densityScale() * 30).toInt() else minHeight
        val size = Vector2()
        DisplayUtil.measureExtent(content, size)
        // width and height keep the measured size times scale, while the hit rect may be larger.
        this.width = size.data[0] * scale
        this.height = size.data[1] * scale
        // Minimums are divided by scale since the hit rect is in local units; e.g. measured
        // 40x100, scale 1, minimum 60 gives hitRect (-30, -50, 60, 100) centred on the origin.
        size.data[0] = max(size.data[0], minWidth / scale)
        size.data[1] = max(size.data[1], minHeight / scale)
        hitRect = Rect2(-size.data[0] / 2, -size.data[1] / 2, size.data[0], size.data[1])
    }

    /**
     * Notifies that a control point is reached and starts the queued script if the current one allows it.
     */
    fun controlPoint() {
        startNextScript()
    }

    override fun doAdded() {
        // Content is attached only while on stage; doRemoved detaches it again.
        addChild(content)
        updateHitRectView()
        if (isZOrderUpdateEnabled) updateZOrder()
        super.doAdded()
        // Projection changes move y only after the actor is added; doRemoved undoes this.
        projector?.let {
            it.changeSignal?.add(onYProjectionChange)
        }
    }

    override fun doAfterHitRectChange() {
        updateHitRectView()
    }

    override fun doDispose() {
        // Setting the ticker to null also unsubscribes the tick listener.
        if (ticker != null) ticker = null
        if (nextScript != null) nextScript = null
        script?.let {
            // Non-interruptible scripts are not cancelled, but their reference and finish listener
            // are still dropped.
            if (it.interruptible) it.cancel()
            script = null
        }
        val e = ActorEvent("disposed", this)
        onDisposed.dispatch(e)
    }

    protected open fun doExited() {}

    protected open fun doPlayChange(value: Boolean) {}

    protected open fun doTap(e: RsEvent) {}

    override fun doMotion(e: RsEvent) {
        // Every motion event is marked handled; tap resets the flag so tap listeners can set it
        // again.
        e.handled = true
        if (e.isDown) {
            dragStartPoint = Vector2(e.x, e.y)
            isHorizontalDragged = false
            isVerticalDragged = false
            // Only one drag script at a time: a press while one is still running does not create
            // another.
            if (dragScript == null && createDragScript != null) {
                val newDragScript = createDragScript!!(this) as Actor2dScript
                newDragScript.onFinishCallback = { clearDragScript(it) }
                dragScript = newDragScript
                newDragScript.start()
            }
        } else if (e.isMove) {
            // Drag flags are updated on every move, so a gesture that returns to its start still
            // counts as dragged until the next press.
            isHorizontalDragged = e.isHorizontalDrag
            isVerticalDragged = e.isVerticalDrag
        } else if (e.isUp) {
            dragStartPoint = null
        }

        // Called again so the current script's play state stays in step with isPlay.
        updateScriptPlayState()

        if (script is Actor2dScript) {
            (script as Actor2dScript).dispatchEvent(e)
        }

        // A release counts as a tap only when no horizontal or vertical drag occurred since the
        // press.
        if (e.isUp && !isDragged) {
            tap(e)
        }
    }

    override fun doRemoved() {
        if (content.parent != null) removeChild(content)
        projector?.let {
            it.changeSignal?.remove(onYProjectionChange)
        }
        super.doRemoved()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        // Disposes on leaving the stage only when autodispose is set and the actor is not already
        // disposed.
        if (autodispose && !isDisposed) dispose()
    }

    fun exited() {
        // Subclass hook runs first, then listeners get an ActorEvent with type exit, and only
        // after that the actor may be disposed.
        doExited()
        val e = ActorEvent(EVENT_EXIT, this)
        onExit.dispatch(e)
        if (toDisposeOnExit && !isDisposed) dispose()
    }

    override fun frameUpdate(delta: Long) {
        super.frameUpdate(delta)
        if (physicsBodyList.isNotEmpty()) {
            val physics = PhysicsManager.instance
            val world = physics.world
            val content = content
            // The body position is the rectangle centre; the rotated half diagonal is subtracted
            // to get the corner origin. E.g. 20x10, angle 0, body at (100, 50) gives worldX 90,
            // worldY 45.
            if (content is Rectangle) {
                val pos = checkNotNull(world.getBodyTransform(physicsBodyList[0]))
                val anchor = Vector2(content.width, content.height).rotate(pos[2]).times(0.5f)
                worldX = pos[0] - anchor.data[0]
                worldY = pos[1] - anchor.data[1]
                rotation = pos[2]
            } else if (content is QuadBatch) {
                val pos = checkNotNull(world.getBodyTransform(physicsBodyList[0]))
                // Quad content has its origin at the body position, so the transform is copied
                // without offset.
                worldX = pos[0]
                worldY = pos[1]
                rotation = pos[2]
            } else if (content is SplineStroke) {
                // Each rope point follows its own body, in the same order in which addRopeShape
                // created them.
                for (i in physicsBodyList.indices) {
                    val pos = checkNotNull(world.getBodyTransform(physicsBodyList[i]))
                    content.points[i] = Vector2(pos[0], pos[1])
                }
            }
        }
    }

    /**
     * Reapplies z order and depth scale from the current worldZ, e.g. after the projector or
     * siblings change.
     */
    fun reflectZ() {
        updateZOrder()
        updateScale()
    }

    fun removeShape() {
        // Only clears the id list; frameUpdate then stops syncing and applyTorque reaches no body.
        physicsBodyList.clear()
    }

    fun runNextScript(s: Script) {
        scheduleScript(s, true)
    }

    fun runScript(s: Script) {
        // Only scripts started here receive the actor's isPlaySimulation; runNextScript leaves it
        // as it is.
        s.isPlaySimulation = isPlaySimulation
        scheduleScript(s, false)
    }

    fun setDobX(x: Float) {
        // Writes screen x directly without changing worldX; a later world setter or projection
        // change overwrites it.
        super.x = x
    }

    fun setDobY(y: Float) {
        super.y = y
    }

    fun setScreenPosition(v: Vector2) {
        screenX = v.data[0]
        screenY = v.data[1]
    }

    fun setLocationTransform(t: LocationTransform) {}

    /**
     * Dispatch event, if onTap handle event set it to true.
     * @param e MotionEvent for actors
     */
    fun tap(e: RsEvent) {
        // Order: subclass hook, then the current Actor2dScript, then onTap listeners.
        e.handled = false
        doTap(e)
        if (script is Actor2dScript) {
            (script as Actor2dScript).propagateEvent(e)
        }
        onTap.dispatch(e)
    }

    open fun tick(delta: Long) {
        // Ticks arrive only through onTickerTick, i.e. while playing with a ticker set.
        script?.tick(delta)
    }

    /**
     * Moves the actor among its siblings according to the z property.
     */
    fun updateZOrder() {
        // Larger z moves toward index 0. E.g. siblings [A z1, B z3, this z5] move this to index 0.
        // Invisible siblings and non-actors with NaN pseudoZ are stepped over without ending the
        // scan.
        val parent = parent ?: return
        val z = worldZ
        val childIndex = parent.children.indexOf(this)
        if (childIndex == -1) Log.error("child is not inside parent")

        var newIndex = childIndex

        // move down past visible siblings with a smaller z
        var low = childIndex
        while (low != 0) {
            low--
            val childAt = parent.getChildAt(low)
            if (!childAt.isVisible) continue
            val az = if (childAt is PhysicsActor) {
                childAt.worldZ
            } else if (childAt.pseudoZ.isNaN()) {
                continue
            } else {
                childAt.pseudoZ
            }
            // The scan stops at the first counted sibling with equal or larger z.
            if (!(z > az)) break
            newIndex = low
        }

        // move up past visible siblings with a greater z
        val size = parent.children.size
        var high = childIndex
        while (high != size - 1) {
            high++
            val childAt = parent.getChildAt(high)
            if (!childAt.isVisible) continue
            val az = if (childAt is PhysicsActor) {
                childAt.worldZ
            } else if (childAt.pseudoZ.isNaN()) {
                continue
            } else {
                childAt.pseudoZ
            }
            // Stops at the first counted sibling with equal or smaller z.
            if (!(z < az)) break
            newIndex = high
        }

        // Reinserts only when the index has changed.
        if (childIndex == newIndex) return
        parent.addChildAt(this, newIndex)
    }

    fun addJointBall(actorB: PhysicsActor, indexA: Int, indexB: Int, anchorA: Vector2, anchorB: Vector2): Long {
        val physics = PhysicsManager.instance
        // The indices select bodies in each actor's list; anchors are passed as separate x and y
        // components.
        return physics.world.createJointBall(physicsBodyList[indexA], actorB.physicsBodyList[indexB], anchorA.data[0], anchorA.data[1], anchorB.data[0], anchorB.data[1])
    }

    fun addRopeShape(size: Float, offset: Float, fixFirst: Boolean = false) {
        // check that object is SplineStroke and contain points
        val r = checkNotNull(content as? SplineStroke)
        // A rope needs at least two points, i.e. at least one joint.
        check(r.points.size > 1)
        physicsBodyList.clear()
        val stage = checkNotNull(stage)
        val physics = PhysicsManager.instance
        val world = physics.world
        var count = 0
        for (pt in r.points) {
            count++
            val bodyId = world.createBody(stage.time, pt.data[0], pt.data[1], 0f)
            // With fixFirst, the first body gets offset 0 instead of the given offset.
            world.addBoxShape(bodyId, size, size, if (fixFirst && count == 1) 0f else offset)
            physicsBodyList += bodyId
        }
        for (i in 0 until r.points.size - 1) {
            // Each joint sits halfway along its segment: anchor +hook on body i and -hook on body
            // i+1; e.g. points (0,0) and (10,0) give hook (5,0).
            val hook: Vector2 = (r.points[i + 1] - r.points[i]) * 0.5f
            world.createJointBall(physicsBodyList[i], physicsBodyList[i + 1], hook.data[0], hook.data[1], -hook.data[0], -hook.data[1])
        }
    }

    fun addRopeShape(
        size: Float,
        offset: Float,
        anchor: Vector2,
        restitution: Float,
        alternateAnchors: Boolean = false,
        fixFirst: Boolean = false,
    ): ArrayList<Long> {
        // check that object is SplineStroke and contain points
        val r = checkNotNull(content as? SplineStroke)
        check(r.points.size > 1)
        physicsBodyList.clear()
        val stage = checkNotNull(stage)
        val physics = PhysicsManager.instance
        val world = physics.world
        var count = 0
        for (pt in r.points) {
            count++
            val bodyId = world.createBody(stage.time, pt.data[0], pt.data[1], 0f, 0f, 1.0f, restitution)
            world.addBoxShape(bodyId, size, size, if (fixFirst && count == 1) 0f else offset)
            physicsBodyList += bodyId
        }
        var dir = 1.0f
        val ballList = ArrayList<Long>()
        for (i in 0 until r.points.size - 1) {
            if (alternateAnchors) {
                // dir is -1 for even i and +1 for odd i, and both bodies get the same signed
                // anchor; otherwise anchor A is +anchor and B is -anchor.
                dir = ((i % 2) * 2) - 1.0f
                ballList += world.createJointBall(physicsBodyList[i], physicsBodyList[i + 1], anchor.data[0] * dir, anchor.data[1] * dir, anchor.data[0] * dir, anchor.data[1] * dir)
            } else {
                ballList += world.createJointBall(physicsBodyList[i], physicsBodyList[i + 1], anchor.data[0], anchor.data[1], -anchor.data[0], -anchor.data[1])
            }
        }
        // Only joint ids are returned; body ids are kept in physicsBodyList.
        return ballList
    }

    fun applyTorque(torque: Float) {
        val physics = PhysicsManager.instance
        val world = physics.world
        // The same torque is applied to every body, e.g. each segment of a rope.
        for (bodyId in physicsBodyList) {
            world.applyTorque(bodyId, torque)
        }
    }
}
