/*
 * Holds the transform, visibility, alpha, clipping, color and stage state of one node in a display
 * tree, and derives its world values from its parent. Setters store local values and only raise
 * invalid flags. The world getters recompute on read by walking up through the parent's own
 * getters, so a chain of parents resolves from the root down. Stage attachment, motion input and
 * frame updates go through hook methods that subclasses override, and then through signals that
 * are created only when someone asks for them. It also maps points, distances and rectangles
 * between global and local space using the cached world matrix.
 */
package rs.lib.mp.pixi

import color.ColorTransforms
import core.Log
import core.Platform
import v5.PropertyWrapper
import geom.Vector2
import geom.Vector3
import util.NameHashes
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.ThreadController

/**
 * Nearly all derived state is lazy: each world value sits behind an invalid flag that the matching
 * invalidate method sets and the matching getter clears. In this class each invalidate method
 * flags only this object.
 */
open class DisplayObject {
    /**
     * The listener signals stay null until their public getter is first read. Dispatch sites use a
     * null-safe call, so nothing is allocated or dispatched for events no one subscribed to.
     */
    private var _onMotion: MotionSignal<RsEvent>? = null
    private var _onAdded: Signal? = null
    private var _onRemoved: Signal? = null
    private var _onAddedToStage: Signal? = null
    private var _onRemovedFromStage: Signal? = null
    private var _onWorldTransformChange: Signal? = null
    /**
     * This flag is not read anywhere in this class.
     */
    protected var isRenderable = false
    open var x: Float = 0f
        set(value) {
            // Values closer than EPS are dropped, so the transform is not invalidated again. EPS
            // is far below float resolution near 1 (one ulp there is about 1.2e-7), so for
            // ordinary coordinates only exactly equal values are skipped.
            if (abs(value - x) < EPS) return
            field = value
            invalidateTransform() }
    open var y: Float = 0f
        set(value) {
            if (abs(value - y) < EPS) return
            field = value
            invalidateTransform() }
    var pivotX = 0f
        set(value) {
            if (abs(value - field) < EPS) return
            field = value
            invalidateTransform() }
    var pivotY = 0f
        set(value) {
            if (abs(value - field) < EPS) return
            field = value
            invalidateTransform() }
    open var scaleX = 1f
        set(value) {
            if (abs(value - field) < EPS) return
            field = value
            invalidateTransform() }
    open var scaleY: Float = 1f
        set(value) {
            if (abs(value - field) < EPS) return
            field = value
            invalidateTransform() }
    var rotation = 0f
        set(value) {
            if (abs(value - field) < EPS) return
            field = value
            invalidateTransform() }
    /**
     * The getter reports scaleX alone. If the two axes differ, the getter does not return what the
     * setter last wrote.
     */
    open var scale: Float
        get() = scaleX
        set(value) {
            scaleX = value
            scaleY = value
        }
    open var alpha = 1f
        set(value) {
            // NaN is logged but still stored, because abs(NaN - field) < EPS is false.
            if (value.isNaN()) {
                Log.warn("NaN alpha")
            }
            if (abs(value - field) < EPS) {
                return
            }
            field = value
            invalidateWorldAlpha()
        }
    open var isVisible = true
        set(value) {
            // The value is assigned even when unchanged, but world visibility is invalidated only
            // on a real change.
            val eq = field == value
            field = value
            if(!eq) {
                invalidateWorldVisible() }}
    protected var isWorldVisibleInvalid = true
    var isWorldVisible = true
        get() {
            // The update reads the parent's isWorldVisible, which may itself recompute, so the
            // result is false if any ancestor is hidden.
            if (isWorldVisibleInvalid) updateWorldVisible()
            return field }

    open var isEnabled: Boolean = true
        set(value) {
            if(field == value) return
            field = value
            // Unlike visibility and alpha, this is recomputed eagerly, from the parent's cached
            // isWorldEnabled at the time of the call.
            updateWorldEnabled() }
    open var isWorldEnabled = true
    var isInteractive = false
        set(value) {
            if(field == value) return
            field = value
            doSetInteractive(value) }
    /**
     * Rewrites the whole color transform: slots 0 to 2 take the components of Vector3(value), slot
     * 3 becomes 1, and slots 4 to 7 become 0. Any earlier color, setColorLight or colorTransform
     * setting is discarded.
     */
    open var multColor = 0xffffff
        set(value) {
            if(field == value) return
            field = value
            val ct = requestColorTransform()
            val v = Vector3(value)
            ct[0] = v[0]
            ct[1] = v[1]
            ct[2] = v[2]
            ct[3] = 1f
            ct[4] = 0f
            ct[5] = 0f
            ct[6] = 0f
            ct[7] = 0f
            updateColorTransform()

        }
    /**
     * The counterpart of multColor. Slots 0 to 2 are zeroed, slot 3 becomes 1, and slots 4 to 6
     * take the components of Vector3(value). The result no longer depends on the object's own
     * colors, only on this value.
     */
    open var color: Int = 0
        set(value) {
            if(field == value) return
            field = value
            val ct = requestColorTransform()
            val v = Vector3(value)
            ct[0] = 0f
            ct[1] = 0f
            ct[2] = 0f
            ct[3] = 1f
            ct[4] = v[0]
            ct[5] = v[1]
            ct[6] = v[2]
            ct[7] = 0f
            updateColorTransform()
        }
    open var distanceMeters: Float = Float.NaN
    open var pseudoZ: Float = Float.NaN
    var parent: DisplayContainer? = null
    /**
     * When true, updateWorldTransform uses identity in place of the parent matrix, and
     * updateWorldClipRect ignores the parent clip.
     */
    var toIgnoreParentWorldTransform = false
    /**
     * Any value other than COORDINATE_SPACE_LOCAL makes updateWorldTransform use the grandparent's
     * matrix. That grandparent must then exist.
     */
    var coordinateSpace = COORDINATE_SPACE_LOCAL
    var mask: DisplayObject? = null
    /**
     * Reused as the output buffer of updateWorldClipRect, so callers of worldClipRect get the same
     * instance each time.
     */
    private val _worldClipRect = Rect2(0f, 0f, 0f, 0f)
    var clipRect: Rect2? = null
        set(value) {
            if(field == value) return
            field = value
            invalidateWorldClipRect() }
    protected var isWorldClipRectInvalid = true
    /**
     * Holds a 3x3 matrix in row order, indices 0 to 8. Only the root path writes the third row;
     * other objects recompute entries 0 to 5.
     */
    protected val _worldTransform = BoolCallback.identityMatrix()
    /**
     * When non-null, its first six entries replace the matrix built from x, y, scale, rotation and
     * pivot. The setter invalidates even when given the same array, so edits made in place can be
     * applied by reassigning it or by calling customTransformUpdated.
     */
    var customTransform: FloatArray? = null
        set(value) {
            field = value
            customTransformUpdated() }
    protected var isWorldTransformInvalid = true
    private var _worldAlpha = 1f
    protected var isWorldAlphaInvalid = true
    var hitRect: Rect2? = null
        set(value) {
            field = value
            doAfterHitRectChange() }
    var isHit = false
    open var isDisposed: Boolean = false
        protected set
    open var compositeColorTransform: FloatArray? = null
        protected set
    protected var isColorTransformInvalid = false
    var data: Any? = null
    var name: String? = null
        set(v) {
            field = v
            // nameHash is kept in step with name on every assignment, and a null name gives 0.
            nameHash = if(v == null) 0 else NameHashes.hashOf(v) }
    var nameHash = 0
        private set
    var buttonMode = false
    /**
     * Texture filtering the renderer samples this object's textures with.
     */
    var filterMode = 0
    protected var isFrameUpdateEnabled: Boolean = false
    protected var isAddingToStage = false
    open var stageRoot: Stage? = null
        set(value) {
            // Stage changes must happen on the controller's thread.
            threadController.checkThread()
            if(field === value) return
            // Switching straight from one stage to another runs only this branch, so no removal
            // callbacks fire for the old stage.
            if(value != null) {
                field = value
                // stage is set before doStageAdded and the signal, so hooks already see isOnStage
                // as true. isAddingToStage is true only while they run.
                stage = value
                isAddingToStage = true
                doStageAdded()
                _onAddedToStage?.dispatch()
                isAddingToStage = false }
            else {
                // On removal, the hook and the signal run while stage is still set. The stage is
                // cleared afterwards.
                _onRemovedFromStage?.dispatch()
                doStageRemoved()
                field = null
                stage = null } }

    /**
     * Exposes x through its setter, so writes made through the wrapper still apply the EPS check
     * and invalidation. yWrapper and alphaWrapper work the same way.
     */
    val xWrapper = object : PropertyWrapper<Float> {
        override var value: Float
            get() { return this@DisplayObject.x }
            set(v) {
                this@DisplayObject.x = v } }

    val yWrapper = object : PropertyWrapper<Float> {
        override var value: Float
            get() { return this@DisplayObject.y }
            set(v) {
                this@DisplayObject.y = v } }

    val alphaWrapper = object : PropertyWrapper<Float> {
        override var value: Float
            get() { return this@DisplayObject.alpha }
            set(v) {
                this@DisplayObject.alpha = v } }

    var stage: Stage? = null
    /**
     * checkNotNull throws IllegalStateException during construction if Platform.threadController
     * is null.
     */
    open val threadController: ThreadController = checkNotNull(Platform.threadController)

    val onMotion: MotionSignal<RsEvent> get() {
        if (this._onMotion == null) {
            this._onMotion = MotionSignal<RsEvent>() }
        return this._onMotion!! }

    val onAdded: Signal get() {
        if (this._onAdded == null) {
            this._onAdded = Signal() }
        return this._onAdded!! }

    val onRemoved: Signal get() {
        if (this._onRemoved == null) {
            this._onRemoved = Signal() }
        return this._onRemoved!! }

    val onAddedToStage: Signal get() {
        if (this._onAddedToStage == null) {
            this._onAddedToStage = Signal() }
        return this._onAddedToStage!! }

    val onRemovedFromStage: Signal get() {
        if (this._onRemovedFromStage == null) {
            this._onRemovedFromStage = Signal() }
        return this._onRemovedFromStage!! }

    val onWorldTransformChange: Signal get() {
        if(this._onWorldTransformChange == null) {
            this._onWorldTransformChange = Signal() }
        return this._onWorldTransformChange!! }

    val isOnStage: Boolean
        get() { return this.stage != null }


    private fun invalidateTransform() {
        invalidateWorldTransform(false)
    }

    /**
     * Clip rects are derived from the world transform, so they are invalidated together. The force
     * argument is not used here.
     */
    open fun invalidateWorldTransform(force: Boolean) {
        isWorldTransformInvalid = true
        isWorldClipRectInvalid = true
    }

    val worldTransform: FloatArray
        get() {
            if (isWorldTransformInvalid) updateWorldTransform()
            return _worldTransform }

    open fun invalidateWorldClipRect() {
        isWorldClipRectInvalid = true }

    open fun invalidateWorldVisible() {
        isWorldVisibleInvalid = true }

    open fun invalidateWorldAlpha() {
        isWorldAlphaInvalid = true }

    open fun invalidateColorTransform() {
        isColorTransformInvalid = true }

    /**
     * Computes world = parent * local as a 2x3 affine product. The rows are (c0 c1 c2) and (d0 d1
     * d2) for the local matrix, and (a0 a1 a2) and (b0 b1 b2) for the parent. Example: scale 2,
     * pivotX 10, x 100, rotation 0 gives c0 = 2 and c2 = 100 - 20 = 80, so local point 10 lands on
     * 2*10 + 80 = 100. The pivot always maps to (x, y).
     */
    protected open fun updateWorldTransform() {
        var p = parent
        var rs: Float
        var rc: Float
        // An object without a parent gets the full identity, whatever its own x, y or scale are.
        if(p == null) {
            _worldTransform[0] = 1.0.toFloat()
            _worldTransform[1] = 0.0.toFloat()
            _worldTransform[2] = 0.0.toFloat()
            _worldTransform[3] = 0.0.toFloat()
            _worldTransform[4] = 1.0.toFloat()
            _worldTransform[5] = 0.0.toFloat()
            _worldTransform[6] = 0.0.toFloat()
            _worldTransform[7] = 0.0.toFloat()
            _worldTransform[8] = 1.0.toFloat()
            return }
        // With rotation exactly 0, sin and cos are skipped and the defaults 0 and 1 are used.
        // Rotation is passed to kotlin.math sin and cos, so it is in radians.
        rs = 0.0.toFloat()
        rc = 1.0.toFloat()
        if(this.coordinateSpace != COORDINATE_SPACE_LOCAL) p = p?.parent
        // Throws IllegalStateException when a non-local coordinate space is used one level below
        // the root.
        checkNotNull(p)
        var pt = p.worldTransform
        var a0 = pt[0]
        var a1 = pt[1]
        var a2 = pt[2]
        var b0 = pt[3]
        var b1 = pt[4]
        var b2 = pt[5]
        if(this.toIgnoreParentWorldTransform) {
            a0 = 1.0f
            a1 = 0.0f
            a2 = 0.0f
            b0 = 0.0f
            b1 = 1.0f
            b2 = 0.0f }
        val ctr = customTransform
        var c0: Float
        var c1: Float
        var c2: Float
        var d0: Float
        var d1: Float
        var d2: Float
        if(ctr != null) {
            c0 = ctr[0]
            c1 = ctr[1]
            c2 = ctr[2]
            d0 = ctr[3]
            d1 = ctr[4]
            d2 = ctr[5] }
        else {
            if (rotation != 0.0.toFloat()) {
                rs = sin(rotation) }
            if (rotation != 0.0.toFloat()) {
                rc = cos(rotation) }
            c0 = scaleX * rc
            c1 = -rs * scaleY
            c2 = x - (pivotX * c0) - (pivotY * c1)
            d0 = rs * scaleX
            d1 = rc * scaleY
            d2 = y - (pivotY * d1) - (pivotX * d0) }
        _worldTransform[0] = a0 * c0 + a1 * d0
        _worldTransform[1] = a0 * c1 + a1 * d1
        _worldTransform[2] = a0 * c2 + a1 * d2 + a2
        _worldTransform[3] = b0 * c0 + b1 * d0
        _worldTransform[4] = b0 * c1 + b1 * d1
        _worldTransform[5] = b0 * c2 + b1 * d2 + b2
        isWorldTransformInvalid = false
        // Listeners fire after every recompute, even when the values came out the same.
        _onWorldTransformChange?.dispatch() }

    protected open fun doSetInteractive(interactive: Boolean) {
    }

    open fun dragged() {
    }

    /**
     * The point is in local coordinates. Without a hitRect this always misses.
     */
    open fun hitTest(aX: Float, aY: Float): Boolean {
        return hitRect?.containsPoint(aX, aY) == true }

    open fun globalHitTest(aX: Float, aY: Float): Boolean {
        // Only this object's own isVisible flag is checked, not isWorldVisible.
        if(!isVisible) return false
        val axx = worldTransform[0]
        val axy = worldTransform[1]
        val aydx = worldTransform[2]
        val ayx = worldTransform[3]
        val ayy = worldTransform[4]
        val aydy = worldTransform[5]
        // Inverts the 2x3 world matrix through its determinant and then hit-tests in local space.
        // Example: scale 2 with translation (100, 0) gives d = 1/4 and tx = 0.5*aX - 50, so global
        // x 120 becomes local 10. A zero determinant produces infinite or NaN coordinates.
        val d = 1f / (axx * ayy + -ayx * axy)
        val xx = ayy * d
        val yx = -ayx * d
        val xy = -axy * d
        val yy = axx * d
        val tx = xx * aX + xy * aY + (axy * aydy - ayy * aydx) * d
        val ty = yx * aX + yy * aY + (-aydy * axx + aydx * ayx) * d
        return hitTest(tx, ty) }

    open fun wantHitTest(): Boolean {
        return hitRect != null }

    protected open fun doFrameUpdate() {
    }

    /**
     * xChange is ignored here. doFrameUpdate runs only while isFrameUpdateEnabled is true, which
     * subclasses set.
     */
    open fun frameUpdate(xChange: Long) {
        threadController.checkThread()
        if(isFrameUpdateEnabled) { doFrameUpdate() } }

    fun applyColorTransform() {
        updateColorTransform()
    }

    /**
     * Does nothing here. Every color property setter ends by calling it, so subclasses can push
     * the transform to their renderer.
     */
    open fun updateColorTransform() {
    }

    /**
     * Applies a light color to the color transform.
     * @param aColorLight color value
     */
    fun setColorLight(aColorLight: Int) {
        // Creates the transform if needed and lets ColorTransforms modify it in place.
        val ct = requestColorTransform()
        ColorTransforms.applyColorLight(ct, aColorLight)
        updateColorTransform() }

    open fun updateWorldEnabled() {
        val p = this.parent
        isWorldEnabled = if (p != null) this.isEnabled && p.isWorldEnabled else this.isEnabled }

    /**
     * @param source global position
     * @return position in local coordinate system
     */
    fun globalToLocal(source: Vector2): Vector2 {
        return globalToLocal(source, null) }

    /**
     * Solves the 2x2 system by elimination with pivot m00, so m00 and m11 - m10*m01/m00 must be
     * non-zero. Example: scale 2 with translation (100, 0) gives k = 0 and ret[0] = (120 - 100) /
     * 2 = 10 for sx = 120. ret[1] is written before ret[0] because ret[0] depends on it.
     */
    fun globalToLocal(source: Vector2, dest: Vector2? = null): Vector2 {
        val ret = dest ?: Vector2(0f, 0f)
        val m00 = worldTransform[0]
        val m10 = worldTransform[3]
        val m01 = worldTransform[1]
        val m11 = worldTransform[4]
        val tx = worldTransform[2]
        val ty = worldTransform[5]
        // read the source first, dest may be the same vector
        val sx = source[0]
        val sy = source[1]
        val k = m10 / m00
        ret[1] = (sy - k * sx + k * tx - ty) / (m11 - m10 * m01 / m00)
        ret[0] = (sx - m01 * ret[1] - tx) / m00
        return ret }

    /**
     * Maps (0,0) and (aDistance,0) and returns the x difference. Example: under a world scale of
     * 2, a global distance of 10 becomes 5. Any y component produced by rotation is ignored.
     */
    fun distanceGlobalToLocal(aDistance: Float): Float {
        val vs = Vector2(0f, 0f)
        val vd = Vector2(aDistance, 0f)
        globalToLocal(vs, vs)
        globalToLocal(vd, vd)
        return vd.value[0] - vs.value[0] }

    fun distanceLocalToGlobal(aDistance: Float): Float {
        val vs = Vector2(0f, 0f)
        val vd = Vector2(aDistance, 0f)
        localToGlobal(vs, vs)
        localToGlobal(vd, vd)
        return vd.value[0] - vs.value[0] }

    /**
     * Maps only two opposite corners, so under rotation the result is not a bounding box, and
     * under a mirrored transform the width or height can be negative.
     */
    fun rectGlobalToLocal(src: Rect2, dst: Rect2? = null): Rect2 {
        val vss = Vector2(src.x, src.y)
        val vse = Vector2(src.x + src.width, src.y + src.height)
        globalToLocal(vss, vss)
        globalToLocal(vse, vse)
        if(dst == null) {
            return Rect2(vss.value[0], vss.value[1], vse.value[0] - vss.value[0], vse.value[1] - vss.value[1]) }
        dst.x = vss.value[0]
        dst.y = vss.value[1]
        dst.width = vse.value[0] - vss.value[0]
        dst.height = vse.value[1] - vss.value[1]
        return dst }

    fun localToGlobal(source: Vector2): Vector2 {
        return localToGlobal(source, null) }

    fun localToGlobal(source: Vector2, dest: Vector2? = null): Vector2 {
        val ret = dest ?: Vector2(0f, 0f)
        // read the source first, dest may be the same vector
        val sx = source[0]
        val sy = source[1]
        ret[0] = (worldTransform[0] * sx + worldTransform[1] * sy) + worldTransform[2]
        ret[1] = (worldTransform[4] * sy + worldTransform[3] * sx) + worldTransform[5]
        return ret }

    /**
     * Maps all four corners and returns their axis-aligned bounding box. The ±1e33 sentinels are
     * replaced by the first corner.
     */
    fun rectLocalToGlobal(src: Rect2, dst: Rect2? = null): Rect2 {
        val vs1 = Vector2(src.x, src.y)
        val vs2 = Vector2(src.x + src.width, src.y)
        val vs3 = Vector2(src.x, src.y + src.height)
        val vs4 = Vector2(src.x + src.width, src.y + src.height)
        localToGlobal(vs1, vs1)
        localToGlobal(vs2, vs2)
        localToGlobal(vs3, vs3)
        localToGlobal(vs4, vs4)
        val vs = arrayOf(vs1, vs2, vs3, vs4)
        val vsmin = Vector2(1e33f)
        val vsmax = Vector2(-1e33f)
        for(i in 0 until 4) {
            vsmin[0] = min(vs[i].value[0], vsmin[0])
            vsmin[1] = min(vs[i].value[1], vsmin[1])
            vsmax[0] = max(vs[i].value[0], vsmax[0])
            vsmax[1] = max(vs[i].value[1], vsmax[1])
        }
        if(dst == null) {
            return Rect2(vsmin[0], vsmin[1], vsmax[0] - vsmin[0], vsmax[1] - vsmin[1]) }
        dst.x = vsmin[0]
        dst.y = vsmin[1]
        dst.width = vsmax[0] - vsmin[0]
        dst.height = vsmax[1] - vsmin[1]
        return dst }

    protected open fun doRemoved() {
    }

    protected open fun doStageAdded() {
    }

    protected open fun doStageRemoved() {
    }

    protected open fun doDispose() {
    }

    protected open fun doAfterHitRectChange() {
    }

    fun motion(e: RsEvent) {
        doMotion(e)
        this._onMotion?.dispatch(e) }

    protected open fun doMotion(e: RsEvent) {
    }

    protected open fun doAdded() {
    }

    /**
     * Comparing area with -0f is the same as comparing with 0, so only a parent clip with positive
     * area constrains this one. With no parent, nothing is written and the buffer keeps its last
     * contents, zeros at first.
     */
    private fun updateWorldClipRect() {
        if(!isWorldClipRectInvalid) return
        val p = parent
        val rect = clipRect
        if(p != null) {
            val pclip = p.worldClipRect
            if(pclip.area > -0f && !toIgnoreParentWorldTransform) {
                if(rect == null)
                    {
                        _worldClipRect.x = pclip.x
                        _worldClipRect.y = pclip.y
                        _worldClipRect.width = pclip.width
                        _worldClipRect.height = pclip.height
                    }
                else
                    {
                        // The object's own rect, taken to global space as a bounding box, is
                        // intersected with the parent clip. If the two do not overlap, x1 - x0 or
                        // y1 - y0 comes out negative.
                        rectLocalToGlobal(rect, _worldClipRect)
                        val x0 = max(pclip.x, _worldClipRect.x)
                        val y0 = max(pclip.y, _worldClipRect.y)
                        val x1 = min(pclip.x + pclip.width, _worldClipRect.x + _worldClipRect.width)
                        val y1 = min(pclip.y + pclip.height, _worldClipRect.y + _worldClipRect.height)
                        _worldClipRect.x = x0
                        _worldClipRect.y = y0
                        _worldClipRect.width = x1 - x0.toFloat()
                        _worldClipRect.height = y1 - y0.toFloat() } }
            else if(rect != null) { rectLocalToGlobal(rect, _worldClipRect) }
            else { _worldClipRect.x = 0f
                _worldClipRect.y = 0f
                _worldClipRect.width = 0f
                _worldClipRect.height = 0f } }
        isWorldClipRectInvalid = false }

    private fun updateWorldVisible() {
        if(!isWorldVisibleInvalid) return
        val p = parent
        isWorldVisible = if(p != null) { isVisible  && p.isWorldVisible } else { isVisible }
        isWorldVisibleInvalid = false }

    open fun dispose() {
        // A second call logs and detaches from the parent again, but does not rerun doDispose.
        if(isDisposed) {
            Log.warn("DisplayObject() Attempt to dispose for the second time, name=" + name)
            val p = this.parent
            if (p != null) {
                p.removeChild(this) }
            return }
        // The flag is set before doDispose, so hooks and the parent's removeChild already see the
        // object as disposed.
        this.isDisposed = true
        doDispose()
        val parent1 = this.parent
        if (parent1 != null) {
            parent1.removeChild(this) } }

    fun requireStage(): Stage {
        // Throws IllegalStateException when not on a stage. requireParent throws the same
        // exception type through checkNotNull.
        return stage ?: throw IllegalStateException("stage missing") }

    fun requireParent(): DisplayContainer {
        return checkNotNull(parent) }

    /**
     * Subclass hooks run before external listeners, both here and in afterRemoved.
     */
    fun afterAdded() {
        doAdded()
        _onAdded?.dispatch() }

    fun afterRemoved() {
        doRemoved()
        _onRemoved?.dispatch() }

    fun customTransformUpdated() {
        invalidateTransform() }

    val worldClipRect: Rect2
        get() {
            if(isWorldClipRectInvalid) {
                updateWorldClipRect() }
            return _worldClipRect }

    val worldAlpha: Float
        get() {
            if(isWorldAlphaInvalid) { updateWorldAlpha() }
            return _worldAlpha }

    protected fun updateWorldAlpha() {
        if(!isWorldAlphaInvalid) { return }
        val p = this.parent
        // Alphas multiply down the tree. Example: 0.5 under a parent whose worldAlpha is 0.5 gives
        // 0.25.
        _worldAlpha = if(p != null) { alpha * p.worldAlpha } else { alpha }
        isWorldAlphaInvalid = false }

    /**
     * Creates the transform on first use, so later edits through the returned array change this
     * object's transform directly.
     */
    fun requestColorTransform(): FloatArray {
        if (_colorTransform == null) { _colorTransform = ColorTransforms.createColorTransform() }
        var value: FloatArray? = _colorTransform
        return value?:throw IllegalStateException("Required value was null.") }

    var colorTransform: FloatArray?
        get() {
            var value: FloatArray? = _colorTransform
            return value }
        set(value) {
            if (value == null) { _colorTransform = null }
            else {
                if (_colorTransform == null) { _colorTransform = ColorTransforms.createColorTransform() }
                ColorTransforms.copy(value, _colorTransform!!) }
            updateColorTransform() }

    protected var _colorTransform: FloatArray? = null

    companion object {
        const val COORDINATE_SPACE_LOCAL = 0
        const val COORDINATE_SPACE_PARENT = 1
        /**
         * EPS is the change threshold shared by all the float setters above.
         */
        const val EPS = 0.00000001f }

    /*
     * Getter and setter calls for the properties above, as the callers write them; each only
     * reads or assigns the property. The JVM names differ from the property accessors'.
     */

    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("readX")
    open fun getX(): Float = x

    @JvmName("readY")
    fun getY(): Float = y

    @JvmName("readAlpha")
    fun getAlpha(): Float = alpha

    /**
     * Returns scaleX, as the scale getter does.
     */
    @JvmName("readScale")
    fun getScale(): Float = scale

    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("readName")
    open fun getName(): String? = name

    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("readVisible")
    open fun isVisible(): Boolean = isVisible

    @JvmName("readParent")
    fun getParent(): DisplayContainer? = parent

    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("assignVisible")
    open fun setVisible(value: Boolean) {
        isVisible = value
    }

    @JvmName("assignAlpha")
    fun setAlpha(value: Float) {
        alpha = value
    }

    @JvmName("assignX")
    fun setX(value: Float) {
        x = value
    }

    @JvmName("assignY")
    fun setY(value: Float) {
        y = value
    }

    @JvmName("assignScale")
    fun setScale(value: Float) {
        // Sets both scaleX and scaleY through the scale property.
        scale = value
    }

    @JvmName("assignScaleX")
    fun setScaleX(value: Float) {
        scaleX = value
    }

    @JvmName("assignScaleY")
    fun setScaleY(value: Float) {
        scaleY = value
    }

    @JvmName("assignRotation")
    fun setRotation(value: Float) {
        rotation = value
    }

    @JvmName("assignPivotX")
    fun setPivotX(value: Float) {
        pivotX = value
    }

    @JvmName("assignPivotY")
    fun setPivotY(value: Float) {
        pivotY = value
    }

    @JvmName("assignName")
    fun setName(value: String?) {
        name = value
    }

    @JvmName("assignEnabled")
    fun setEnabled(value: Boolean) {
        isEnabled = value
    }

    @JvmName("assignColor")
    fun setColor(value: Int) {
        color = value
    }

    @JvmName("assignMultColor")
    fun setMultColor(value: Int) {
        multColor = value
    }
}
