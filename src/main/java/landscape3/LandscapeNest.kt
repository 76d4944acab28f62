/*
 * Hosts one landscape at a time inside a flow group and swaps it through setLandscape. A swap
 * detaches the old landscape and disposes it unless it is the default one, then sizes and adds the
 * new one, moves the info-change listener across and dispatches a LandscapeChange. doLayout
 * attaches the landscape on its first pass and applies the stored orientation transform, starting
 * with a short zoom-in animation when interactive. Stage add and remove attach and detach both the
 * touch controller and the landscape. applyCurrentMode writes the view's current transform back
 * into the main LandscapeInfo, as an orientation transform or as a manifest pivot, posting the
 * write through the model controller.
 */
package landscape3

import ui.widgets.FlowGroup
import geom.Vector2
import landscapecontext.LandscapeContext
import landscapes.DefaultLandscape
import core.Platform
import rs.lib.mp.event.BaseEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Size
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeTransform

/**
 * Here the landscape lives :)
 */
class LandscapeNest(val context: LandscapeContext) : FlowGroup() {
    /**
     * Fires once for each setLandscape call that actually swaps, carrying a LandscapeChange with
     * the previous and current landscape.
     */
    @JvmField
    var changeDispatcher: MotionSignal<Any?> = MotionSignal<Any?>()
    private var isReady: Boolean = false
    /**
     * Dispatched by setMode each time the mode string changes, with no data.
     */
    val pendingChanges = Signal()
    /**
     * Stays -1 until setOrientation is called; doLayout copies it into landscape.overrideHeight on
     * every pass.
     */
    private var orientation = -1
    /**
     * "info" and "manifest" choose which write-back applyCurrentMode performs; any other value
     * makes it do nothing.
     */
    private var _mode: String = "info"
    val mode
        get() = _mode
    /**
     * Built on first access, which is the initializer of landscape below, so every nest has one.
     * setLandscape never disposes it, and doDispose disposes it only if it is not disposed
     * already.
     */
    val defaultLandscape by lazy {
        DefaultLandscape().also {
            it.context = context
            it.stage = context.stage
        }
    }

    var landscape: Landscape = defaultLandscape
        private set
    private var interactive: Boolean = true
    /**
     * Attached in doStageAdded and detached in doStageRemoved.
     */
    val controller = TouchScrollController(this)
    /**
     * Only a whole-info or manifest delta forces an immediate invalidate and validate; other
     * deltas are ignored. setLandscape moves this listener from the old landscape's info to the
     * new one's.
     */
    private val landscapeListener = ObjectEventListener<Any?> { event ->
        val delta = (event as Event).data as LandscapeInfoDelta
        if (delta.all || delta.manifest) {
            invalidate()
            validate()
        }
    }

    /**
     * The listener is removed from the current landscape before the context is disposed.
     */
    override fun doDispose() {
        landscape.requiredInfo.onChange.remove(landscapeListener)
        context.dispose()
        if (!defaultLandscape.isDisposed) defaultLandscape.dispose()
        super.doDispose()
    }

    fun isReady() = isReady

    /**
     * Set when the shown landscape was edited; the touch controller then applies a transform
     * when it ends.
     */
    private var landscapeDirty = false

    fun isLandscapeDirty() = landscapeDirty

    fun setLandscapeDirty(v: Boolean) {
        landscapeDirty = v
    }

    /**
     * Reads the stage orientation and the view's current transform and stores them according to
     * mode; nothing is stored while the view has no default transform.
     */
    fun applyCurrentMode() {
        val orientation = requireStage().getOrientation()
        val view = landscape.model
        if (view.defaultTransform == null) return
        val currentTransform = view.transform
        if (mode == "info") applyInfoTransform(orientation, currentTransform)
        else if (mode == "manifest") applyManifestTransform(orientation, currentTransform)
    }

    fun applyInfoTransform(orientation: Int, transform: LandscapeTransform?) {
        val info = landscape.requiredInfo
        if (!info.isMainInfoAvailable()) return
        val mainInfo = info.getMainInfo()
        // The info update is posted to the model controller rather than run here; the block
        // captures mainInfo and the transform reference.
        Platform.getModelController().post { applyOrientationTransform(mainInfo, orientation, transform) }
    }

    fun applyManifestTransform(orientation: Int, transform: LandscapeTransform) {
        val view = landscape.model
        val info = checkNotNull(landscape.landscapeInfoOrNull)
        if (!info.isMainInfoAvailable()) return
        val mainInfo = info.getMainInfo()
        /**
         * transform has scale applied. 
         */
        val scale = view.stageScale
        // Pan is divided by the zoom and then by stageScale to reach stage units. Example:
        // landscapeWidth 1000, pan x 200, transform.scale 2, stageScale 0.5 gives (500 - 100) /
        // 0.5 = 800.
        val pivotX =
            (view.landscapeWidth / 2f - transform.pan.getData()[0] / transform.scale) / scale
        val pivotY = (view.height2 - transform.pan.getData()[1] / transform.scale) / scale
        // Share of the zoomed landscape width the nest shows. With nest width 500, landscapeWidth
        // 1000 and scale 2 it is 0.25, so undisclosedWidth = 1000 / 0.5 * 0.25 = 500; height2 is
        // scaled by the same factor.
        val undisclosedWidthScale = width / (view.landscapeWidth * transform.scale)
        val undisclosedWidth = view.landscapeWidth / scale * undisclosedWidthScale
        val undisclosedHeight = view.height2 / scale * undisclosedWidthScale
        Platform.getModelController().post {
            applyManifestPivot(mainInfo, orientation, pivotX, pivotY, undisclosedWidth, undisclosedHeight)
        }
    }

    fun setMode(v: String) {
        if (_mode == v) return
        _mode = v
        pendingChanges.dispatch()
    }

    /**
     * Returns at once for the same landscape. Size is pushed before the landscape is added so it
     * starts at the nest's size; a NaN width or height skips this and leaves sizing to doLayout.
     */
    fun setLandscape(newLandscape: Landscape) {
        if (newLandscape == landscape) return
        val old = landscape
        old.requiredInfo.onChange.remove(landscapeListener)
        if (old.attached) old.detach()
        // The default is kept alive so that resetLandscape can return to it.
        if (old != defaultLandscape) old.dispose()
        if (!width.isNaN() && !height.isNaN()) {
            newLandscape.setViewSize(width.toInt(), height.toInt())
            newLandscape.applySize()
        }
        val change = LandscapeChange()
        change.previous = old
        change.current = newLandscape
        landscape = newLandscape
        addChild(newLandscape)
        newLandscape.setPlay(isPlay())
        newLandscape.requiredInfo.onChange.add(landscapeListener)
        // Off stage, layout waits for doStageAdded, which invalidates again.
        if (isOnStage) {
            invalidate()
            validate()
        }
        changeDispatcher.dispatch(change)
    }

    /**
     * Renamed on the JVM so it does not clash with the setter of the inherited isInteractive
     * property that setInputEnabled uses.
     */
    @JvmName("setNestInteractive")
    fun setInteractive(v: Boolean) {
        if (interactive == v) return
        interactive = v
        if (!v) {
            // Leaving interactive mode clears any pan and zoom set on the view.
            landscape.model.setTransform(null)
        }
        invalidate()
    }

    /**
     * The value also goes straight to landscape.overrideHeight, and doLayout reapplies it on each
     * pass.
     */
    fun setOrientation(v: Int) {
        if (orientation == v) return
        orientation = v;
        landscape.overrideHeight = v
        invalidate()
    }

    /**
     * Stops the renderer ticker and detaches the landscape before the children, the landscape
     * among them, are disposed.
     */
    override fun doBeforeChildrenDispose() {
        context.renderer.ticker.setRunning(false)
        if (landscape.attached) {
            landscape.detach()
        }
        super.doBeforeChildrenDispose()
    }

    fun resetLandscape() {
        setLandscape(defaultLandscape)
    }

    /**
     * Re-adds the landscape that doStageRemoved took out, then invalidates so that doLayout
     * attaches it again.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        addChild(landscape)
        invalidate()
        controller.attach()
    }

    override fun doStageRemoved() {
        controller.detach()
        // Only an attached landscape is detached and removed; an unattached one stays a child.
        if (landscape.attached) {
            landscape.detach()
            removeChild(landscape)
        }
    }

    override fun doPlay(v: Boolean) {
        val context = this.context
        context.setPlay(v)
        landscape.setPlay(v)
    }

    override fun doLayoutPendingChange(layoutPending: Boolean) {
        if (layoutPending) invalidate()
    }

    override fun doLayout() {
        // 1 when the nest is narrower than tall, otherwise 2, so a square nest counts as 2.
        val orientation = if (width < height) 1 else 2
        val view = landscape.model
        val orientationInfo = landscape.requiredInfo.getOrientationInfo(orientation)
        // Nothing is laid out off stage.
        if (!isOnStage) return

        if (!width.isNaN() && !height.isNaN()) {
            landscape.setViewSize(width.toInt(), height.toInt())
            landscape.overrideHeight = this.orientation
            var transform = orientationInfo.transform
            // First pass after attaching: when interactive, the view either animates into the
            // stored transform or takes it directly.
            if (!landscape.attached) {
                landscape.attach()
                if (interactive) {
                    val context = this.context
                    // The animation needs animations enabled and a sized view with a positive
                    // landscape width.
                    if (!context.renderer.isAnimationDisabled() && view.hasSize() && view.landscapeWidth > 0) {
                        // A missing stored transform is replaced by one the view computes.
                        if (transform == null) transform = view.compute()
                        val start = LandscapeTransform(transform!!)
                        // The view starts 5% zoomed in and animates back to the target; for
                        // example a target scale of 1.2 starts at 1.26.
                        val zoom = 1.05f
                        start.scale *= zoom
                        view.setTransform(start)
                        view.startAnimation(transform!!, 1 / 1600f, null)
                    }
                    else {
                        view.setTransform(transform)
                    }
                }
                landscape.resetRootPart()
            }
            else if (interactive) {
                view.setTransform(transform)
            }
            landscape.refreshRoot()
        }
    }

    /** The popup shown over the landscape; the back action closes it. */
    val popup = Popup()

    /**
     * Holds at most one content object, and open closes the previous one first. As an inner class,
     * its addChild and removeChild act on the nest.
     */
    inner class Popup {
        private var content: DisplayObject? = null

        val isOpen: Boolean
            get() = content != null

        fun open(value: DisplayObject) {
            close()
            content = value
            addChild(value)
        }

        fun close() {
            content?.let { removeChild(it) }
            content = null
        }
    }

    companion object {
        private fun applyOrientationTransform(mainInfo: LandscapeInfo, orientation: Int, transform: LandscapeTransform?) {
            val orientationInfo = mainInfo.getOrientationInfo(orientation)
            // A null transform clears the stored one; otherwise the values are assigned into the
            // existing transform or into a new one.
            if (transform == null) orientationInfo.transform = null
            else {
                var orientationTransform = orientationInfo.transform
                if (orientationTransform == null) {
                    orientationTransform = LandscapeTransform()
                    orientationInfo.transform = orientationTransform
                }
                orientationTransform.assign(transform)
            }
            // The whole info is marked changed and applied, then the collection is applied.
            mainInfo.invalidateAll()
            mainInfo.apply()
            LandscapeInfoCollection.apply()
        }

        private fun applyManifestPivot(mainInfo: LandscapeInfo, orientation: Int, pivotX: Float, pivotY: Float, undisclosedWidth: Float, undisclosedHeight: Float) {
            val manifest = mainInfo.manifest
            manifest.modifySealed {
                setManifestOrientation(manifest, orientation, pivotX, pivotY, undisclosedWidth, undisclosedHeight)
            }
            // A manifest delta is what landscapeListener answers with a relayout.
            mainInfo.requestDelta().manifest = true
            mainInfo.apply()
        }

        private fun setManifestOrientation(manifest: LandscapeManifest, orientation: Int, pivotX: Float, pivotY: Float, undisclosedWidth: Float, undisclosedHeight: Float) {
            var orientationInfo = manifest.getOrientationInfo(orientation)
            // A missing orientation entry is created with a zero pivot and a 100 by 100
            // undisclosed size, which the lines below then overwrite.
            if (orientationInfo == null) {
                orientationInfo = LandscapeManifest.OrientationInfo()
                orientationInfo!!.pivot = Vector2(0f, 0f)
                orientationInfo.undisclosedSize = Size(100f, 100f)
                manifest.setOrientationInfo(orientation, orientationInfo)
            }
            orientationInfo.pivot.getData()[0] = pivotX
            orientationInfo.pivot.getData()[1] = pivotY
            orientationInfo.undisclosedSize.width = undisclosedWidth
            orientationInfo.undisclosedSize.height = undisclosedHeight
        }
        
    }

    /**
     * The height of the nest that the app's bars below leave uncovered; the rest is the
     * context's bottom inset.
     */
    fun setVisibleHeight(value: Int) {
        // For example, height 800 and value 600 give an inset of 200; a value above the height
        // gives 0.
        context.bottomInset = kotlin.math.max(0, height.toInt() - value)
    }

    /** Lays the landscape out in its new bounds at once. */
    fun refresh() {
        relayout()
    }

    /**
     * Touches reach the landscape, to scroll and zoom it.
     */
    fun setInputEnabled(value: Boolean) {
        isInteractive = value
    }

    /**
     * Touches reach the landscape's own parts; scrolling and zooming stay.
     */
    fun setControlsEnabled(value: Boolean) {
        setMouseChildren(value)
    }
}
