/*
 * Places the landscape picture on screen and moves it by pan, zoom, animation and parallax.
 * onLayout is the main path: it recomputes the fitted default transform with compute, lets a
 * stored user transform or an x pan ratio override it, positions horizonPart's display object,
 * refreshes the sky mask and updates the transforms of the parts. Pan, zoom and animation edit the
 * user transform held in landscape.transform through getOrCreateTransform, clamp it with clampPan
 * and reposition the picture with updateChildPosition. compute must run before any user edit,
 * because getOrCreateTransform copies the cached default and throws while that cache is empty.
 */
package landscape3

import animation.Interpolator2
import app.services.CrashlyticsFacade
import p6.Projector
import geom.Vector2
import math.MathUtils
import core.DebugFlags
import core.Platform
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayContainer
import screen.ScreenController
import sky.GlowPart
import skyrender.SkyRenderer
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeTransform
import yo.lib.mp.model.landscape.LandscapeViewInfo
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * The default landscapeViewInfo needs landscape.landscapeInfoOrNull to be set; if it is null,
 * checkNotNull throws IllegalStateException before the view exists.
 */
open class LandscapeView(
    landscape: Landscape,
    val landscapeViewInfo: LandscapeViewInfo = checkNotNull(landscape.landscapeInfoOrNull).defaultView
) : LandscapePart(landscape, null) {
    /**
     * Read by hitTestPoint. While it is null, no sampled point counts as covered by the polyline.
     */
    var hitTester: PolylineChecker? = null
    /**
     * The orientation that onLayout last saw. A different landscape.orientation drops the cached
     * default so it is refitted. onAttached resets it to 0 before laying out.
     */
    private var orientationIndex = 0
    /**
     * Filled and then reused in place by compute. getOrCreateTransform copies it into the user
     * transform, so later edits never change it. Null means compute has not run yet, or the
     * orientation changed.
     */
    private var cachedDefaultTransform: LandscapeTransform? = null
    /**
     * A private copy of the animation's end transform. Null means the animation runs back to the
     * cached default transform.
     */
    private var animationTarget: LandscapeTransform? = null
    private var animating = false
    /**
     * Runs from 0 to 1. The tick listener clamps it at 1 on the final frame.
     */
    private var animationProgress = 0f
    private var onAnimationEnd: (() -> Unit)? = null
    var panLocked: Boolean = false
            set(value) {
                if (field == value) return
                field = value
            }
    /**
     * Can stay uninitialised. hasProjector guards onDispose so the lateinit access does not throw.
     */
    lateinit var projector: Projector
    /**
     * Dispatched by refreshLayout, so only setPan, zoomAt and applyXPanRatio fire it. panBy and
     * setTransform do not.
     */
    var transformSignal = Signal()
    /**
     * Dispatched after every updateTransform of this view.
     */
    var updateSignal = Signal()
    var screenController = ScreenController()
    val horizonPart = HorizonPart()
    val rootTree = RootTree(this)

    /**
     * Called after the view's transform changed
     */
    val onViewChange = ArrayList<() -> Unit>()

    /**
     * Size of the landscape picture in screen pixels, that is, manifest size times stageScale. -1
     * means unknown. While either side is -1, hasSize is false, compute throws and
     * updateChildPosition does nothing.
     */
    private var viewWidth = -1
    private var viewHeight = -1
    /**
     * A change relayouts the root. While it is true, layout and repositioning also resize the sky
     * mask. In context mode 4, false makes compute cover the stage instead of fitting its width.
     */
    var fitToScreen = true
            set(value) {
                if (field == value) return
                field = value
                landscape.refreshRoot()
            }
    /**
     * Returned as stageScale. It turns manifest units into view pixels: a manifest width of 1200
     * at 4/3 gives a viewWidth of 1600.
     */
    private var aspect: Float = 4f / 3f
    private var baseScale: Float = 1f
    private val animationStartTransform = LandscapeTransform()
    private val animationInterpolator = Interpolator2()
    /**
     * Progress added per tick millisecond. At 1/1000 an animation lasts 1000 ms, about 63 ticks of
     * 16 ms.
     */
    private var animationSpeed = 1.0f / 1000
    /**
     * NaN means no forced horizontal position. Otherwise pan.x = (0.5 - ratio) * maxPanX * 2: 0.5
     * centres the picture, 0 pans fully to +maxPanX and 1 to -maxPanX.
     */
    private var xPanRatio = Float.NaN
    var interactive = true
    /**
     * With dampingStart, sets the parallax falloff by depth in getParallaxFactor.
     */
    private var dampingFactor = 1.0f
    private var dampingStart = 500f
    /**
     * Shared buffer that getPanOffset returns. Each call overwrites it, so copy the values before
     * calling again.
     */
    private val panOffset = Vector2()
    /**
     * Margin per side, in manifest units. In preview, compute, zoomAt, getMaxPanX and clampPan
     * keep this margin off screen, and setParallax shifts by at most its size.
     */
    val overlap = Vector2(40f, 10f)
    /**
     * Stays null until setParallax first stores an offset. Until then getPanOffset yields zero.
     */
    var parallaxOffset: Vector2? = null
        private set
    private val parallaxAngle = Vector2(0f, 0f)
    private var sky: GlowPart? = null
    override val model: LandscapeView
        get() = this
    override val stageScale: Float
        get() {
            return aspect
        }
    val landscapeWidth: Int
        get() {
            return viewWidth
        }
    val scale2: Float
        get() {
            return transform.scale
        }
    val height2: Int
        get() {
            return viewHeight
        }
    /**
     * A horizonLevel of -1 means the manifest gives no horizon, so the full picture height is
     * used.
     */
    val horizonHeight: Int
        get() {
            if (landscapeViewInfo.manifest.horizonLevel == -1) {
                return viewHeight
            }
            return (landscapeViewInfo.manifest.horizonLevel * stageScale).toInt()
        }
    /**
     * Global y of the horizon row. It is 1 while horizonPart is detached or the manifest has no
     * horizon level.
     */
    val horizonY: Float
        get() {
            if (!horizonPart.attached) {
                return 1f
            }
            val horizonLevel = landscapeViewInfo.manifest.horizonLevel
            if (horizonLevel == -1) {
                return 1f
            }
            val v = Vector2(0f, (horizonLevel * stageScale).toInt().toFloat())
            val globalPoint = horizonPart.getContainer().localToGlobal(v)
            return globalPoint.values[1]
        }

    val transform: LandscapeTransform
        get() {
            return userTransform ?: defaultTransform
        }
    val userTransform: LandscapeTransform?
        get() {
            return landscape.transform
        }
    val defaultTransform: LandscapeTransform
        get() {
            // Calls compute when nothing is cached yet, so reading it before the size is known
            // throws.
            return cachedDefaultTransform ?: compute()
        }

    val skyRenderer: SkyRenderer
        get() = screenController.skyContext.renderer

    init {
        name = "landscapeView"
    }

    fun isFitToScreen(): Boolean = fitToScreen

    fun hasSize(): Boolean {
        return viewWidth != -1 && viewHeight != -1
    }

    fun hasProjector(): Boolean {
        return this::projector.isInitialized
    }

    /**
     * Only stored. onInit and later size math read it through stageScale, so a change takes effect
     * on the next init or layout.
     */
    open fun setAspect(value: Float) {
        aspect = value
    }

    /**
     * Overrides the size onInit derived from the manifest. It is not relaid out here.
     */
    fun setWidth(width: Int) {
        viewWidth = width
    }

    fun setHeight(height: Int) {
        viewHeight = height
    }

    /**
     * Applies at once only if compute already cached a default, because applyXPanRatio goes
     * through getOrCreateTransform. Otherwise the next onLayout applies the ratio.
     */
    fun setXPanRatio(ratio: Float) {
        xPanRatio = ratio
        if (!ratio.isNaN() && cachedDefaultTransform != null) {
            applyXPanRatio()
        }
    }

    /**
     * Relayouts only when a value really changes. Preview scale and pan limits depend on the
     * overlap.
     */
    fun setOverlap(x: Float, y: Float) {
        if (overlap.values[0] == x && overlap.values[1] == y) {
            return
        }
        overlap.values[0] = x
        overlap.values[1] = y
        landscape.refreshRoot()
    }

    fun setDamping(value: Float) {
        if (dampingFactor == value) {
            return
        }
        dampingFactor = value
    }

    fun setDampingStart(value: Float) {
        if (dampingStart == value) {
            return
        }
        dampingStart = value
    }

    /**
     * The offset is sin(angle) times overlap. For example, an angleX of π/6 with overlap.x 40
     * gives 20. It returns early if the angles or the resulting offsets are unchanged. stageScale
     * and depth are applied later in getPanOffset.
     */
    fun setParallax(angleX: Float, angleY: Float) {
        if (parallaxAngle.values[0] == angleX && parallaxAngle.values[1] == angleY) {
            return
        }
        parallaxAngle.values[0] = angleX
        parallaxAngle.values[1] = angleY
        val offsetX = (Math.sin(angleX.toDouble()) * overlap.values[0]).toFloat()
        val offsetY = (Math.sin(angleY.toDouble()) * overlap.values[1]).toFloat()
        var parallaxOff = parallaxOffset
        if (parallaxOff == null) {
            parallaxOff = Vector2(0f, 0f)
            parallaxOffset = parallaxOff
        } else if (parallaxOff.values[0] == offsetX && parallaxOff.values[1] == offsetY) {
            return
        }
        parallaxOff.values[0] = offsetX
        parallaxOff.values[1] = offsetY
        invalidateRecursive(this)
    }

    /**
     * Cancelling first snaps a running animation to its target, so the next tick cannot overwrite
     * this pan.
     */
    private fun setPan(x: Float, y: Float) {
        if (animating) {
            cancelAnimation()
        }
        val transform: LandscapeTransform = getOrCreateTransform()
        transform.pan.values[0] = x
        transform.pan.values[1] = y
        clampPan(transform)
        refreshLayout()
    }

    /**
     * Adds to the current pan and repositions the picture. Unlike setPan, it dispatches no signals
     * and runs no onViewChange listeners.
     */
    fun panBy(dx: Float, dy: Float) {
        if (animating) {
            cancelAnimation()
        }
        val transform: LandscapeTransform = getOrCreateTransform()
        transform.pan.values[0] = transform.pan.values[0] + dx
        transform.pan.values[1] = transform.pan.values[1] + dy
        clampPan(transform)
        updateChildPosition()
    }

    /**
     * Stores a copy, so later changes to the argument do not move the view. Null drops the user
     * transform and the default takes over again.
     */
    fun setTransform(landscapeTransform: LandscapeTransform?) {
        if (landscapeTransform == null) {
            landscape.transform = null
        } else {
            val m = LandscapeTransform()
            m.pan.set(landscapeTransform.pan)
            m.scale = landscapeTransform.scale
            landscape.transform = m
            clampPan(m)
        }
        updateChildPosition()
    }

    /**
     * The offset is non-zero only in preview, at a finite depth, after a parallax was set. It
     * equals -parallaxOffset * stageScale * factor. Example: offset.x 20, stageScale 1, depth 1000
     * with default damping gives -20 * 501 / 1001 ≈ -10.
     */
    fun getPanOffset(depth: Float): Vector2 {
        val offset = panOffset
        offset.values[0] = 0f
        offset.values[1] = 0f
        val parallaxFactor: Float = getParallaxFactor(depth)
        if (context2.isPreview() && !depth.isNaN()) {
            val parallaxOffset: Vector2? = parallaxOffset
            if (parallaxOffset != null) {
                val x = offset.values[0]
                offset.values[0] = x - ((parallaxOffset.values[0] * stageScale) * parallaxFactor)
                val y = offset.values[1]
                offset.values[1] = y - ((parallaxOffset.values[1] * stageScale) * parallaxFactor)
            }
        }
        return offset
    }

    /**
     * Factor = (dampingStart + damping) / (depth + damping). With the defaults, depth 500 gives 1,
     * depth 1000 about 0.5 and depth 0 gives 501. A NaN depth gives 1.
     */
    fun getParallaxFactor(depth: Float): Float {
        return if (depth.isNaN()) 1f else (dampingStart + dampingFactor) / (depth + dampingFactor)
    }

    fun getVisibleFraction(cx: Float, cy: Float, radius: Float): Float {
        return computeVisibleFraction(cx, cy, radius)
    }

    // Samples 8 points on a circle; points below the horizon or hit by the polyline count as hidden.
    protected open fun computeVisibleFraction(cx: Float, cy: Float, radius: Float): Float {
        val horizonY: Float = horizonY
        val n = 8f
        // The step is 2π/8 = π/4. Angle 0 samples (cx, cy + radius), and the rest follow at 45°
        // steps.
        val step = ((1f / n) * 3.1415927f) * 2
        var hidden = 0f
        for (i in 0..7) {
            val angle = (i * step).toDouble()
            val p = Vector2(
                cx + (radius * Math.sin(angle).toFloat()),
                (radius * Math.cos(angle).toFloat()) + cy
            )
            // A y greater than horizonY counts as fully hidden. Other points count 1 or 0 from
            // hitTestPoint. For example, 3 hidden points give 1 - 3/8 = 0.625.
            hidden += if (p.values[1] > horizonY) 1.0f else hitTestPoint(
                p.values[0],
                p.values[1]
            )
        }
        return 1.0f - (hidden / n)
    }

    /**
     * Maps the global point into horizonPart's local space, subtracts the zero-depth pan offset
     * and scales by 0.75 before asking hitTester. checkNotNull throws if horizonPart has no
     * display object.
     */
    protected open fun hitTestPoint(x: Float, y: Float): Float {
        val p = Vector2(x, y)
        val dob = checkNotNull(horizonPart.dob)
        val local = dob.globalToLocal(p, p)
        val offset: Vector2 = getPanOffset(Float.NaN)
        local.values[0] = local.values[0] - offset.values[0]
        local.values[1] = local.values[1] - offset.values[1]
        local.values[0] = local.values[0] * 0.75f
        local.values[1] = local.values[1] * 0.75f
        return if (hitTester?.isPointAbovePolyline(local) == true) 1.0f else 0.0f
    }

    /**
     * On the first user edit, the cached default is copied into landscape.transform. Later edits
     * then change that copy and not the cache. It throws while compute has not run.
     */
    fun getOrCreateTransform(): LandscapeTransform {
        var landscapeTransformOrNull: LandscapeTransform? = userTransform
        if (landscapeTransformOrNull == null) {
            landscapeTransformOrNull = cachedDefaultTransform
                ?: throw IllegalStateException("defaultTransform is null")
            landscapeTransformOrNull = LandscapeTransform(landscapeTransformOrNull)
            landscape.transform = landscapeTransformOrNull
        }
        return landscapeTransformOrNull
    }

    /**
     * minScale = screen width / (viewWidth - 2 * overlap.x * stageScale), and the maximum is 4
     * times that (8 in debug). Example: screen 1080, viewWidth 1400, overlap 40 and stageScale 1
     * give 0.818 to 3.27.
     */
    fun zoomAt(scale: Float, x: Float, y: Float) {
        var zoom: Float = scale
        if (animating) {
            cancelAnimation()
        }
        val transform: LandscapeTransform = getOrCreateTransform()
        val minScale: Float =
            landscape.viewWidth / (viewWidth - ((overlap.values[0] * stageScale) * 2))
        if (zoom < minScale) {
            zoom = minScale
        }
        val maxScale: Float = minScale * if (DebugFlags.isDebug) 8 else 4
        if (zoom > maxScale) {
            zoom = maxScale
        }
        val ratio: Float = zoom / transform.scale
        transform.scale = zoom
        val pan = transform.pan
        val values = pan.values
        val pan2 = transform.pan
        // Keeps the content under x fixed. Pan moves by (x - screen centre - pan) * (ratio - 1).
        // Example: ratio 2 at 100 px right of centre with pan 0 sets pan.x to -100.
        values[0] = pan2.values[0] - ((x - (landscape.viewWidth / 2.0f)) - pan2.values[0]) * (ratio - 1.0f)
        // The vertical anchor is effectiveHeight, because the picture's bottom sits there before
        // pan.y is added.
        transform.pan.values[1] -=
            (ratio - 1.0f) * (y - landscape.effectiveHeight - transform.pan.values[1])
        clampPan(transform)
        refreshLayout()
    }

    /**
     * Sizes the sky renderer, in renderer units, to the screen width and the height down to the
     * horizon. That height is the scaled horizon row plus the picture's y, plus the bottom overlap
     * in preview. It falls back to the screen height while the view size is unknown.
     */
    protected open fun updateSkyMask() {
        val width: Int = landscape.viewWidth
        val height: Int = landscape.viewHeight
        val renderer = skyRenderer
        val dob = checkNotNull(horizonPart.dob)
        val scale = dob.scale
        val renderHeight = if (viewWidth == -1 || viewHeight == -1) height.toFloat() else {
            var glowY = horizonHeight * scale
            glowY += dob.y
            val bottomOverlap = overlap.values[1] * stageScale * scale
            if (context2.isPreview()) {
                glowY += bottomOverlap
            }
            glowY
        }
        // A horizon at or above the top of the screen leaves nothing to size, so the renderer
        // keeps its previous settings.
        if (renderHeight <= 0) return
        val unit = renderer.unit
        renderer.setSize(width.toFloat() / unit, renderHeight / unit)

        // For auto-masked skies the mask first covers the whole screen height. The next check then
        // caps it at the renderer's limit height.
        if (getModelChecked().landscapeViewInfo.manifest.wasSkyAutoMasked) {
            renderer.setMaskHeight(height.toFloat() / unit)
        }
        if ((renderer.getMaskHeight() > renderer.getLimitHeight()) &&
            getModelChecked().landscapeViewInfo.manifest.wasSkyAutoMasked
        ) {
            renderer.setMaskHeight(renderer.getLimitHeight())
        }
        val y = MathUtils.largerSide(width.toFloat(), height.toFloat())
        renderer.setOffsetY(y / unit)
        renderer.setOffset(0f, 0f)
        renderer.apply()
    }

    /**
     * The same placement as the end of onLayout, but it uses the current transform without
     * refitting. x centres the scaled picture and adds pan.x. For example, screen 1080, width
     * 1400, scale 1 and pan 0 give -160. The bottom sits at effectiveHeight plus pan.y, rounded up
     * to a whole pixel.
     */
    protected open fun updateChildPosition() {
        val w = viewWidth.toFloat()
        val h = viewHeight.toFloat()
        if (w == -1f || h == -1f) {
            return
        }
        val horizonPart = horizonPart
        val dob = horizonPart.dob ?: return
        val transform = transform
        dob.scale = transform.scale
        val x = landscape.viewWidth / 2.0f - w * transform.scale / 2.0f + transform.pan.values[0]
        dob.x = x
        val effectiveHeight = landscape.effectiveHeight * 1f
        val y = ceil((effectiveHeight - (h * transform.scale) + transform.pan.values[1]).toDouble())
        dob.y = y.toFloat()
        if (fitToScreen) {
            updateSkyMask()
        }
    }

    /**
     * Cancelling also removes the tick listener from the stage ticker, so a detached view stops
     * animating.
     */
    override fun onDetach() {
        if (animating) {
            cancelAnimation()
        }
    }

    override fun onDispose() {
        super.onDispose()
        if (hasProjector()) {
            projector.dispose()
        }
    }

    /**
     * The size comes from the manifest times stageScale. The sky controller is added before
     * horizonPart.
     */
    override fun onInit() {
        viewWidth = (landscapeViewInfo.manifest.width * stageScale).toInt()
        viewHeight = (landscapeViewInfo.manifest.height * stageScale).toInt()
        addChild2(screenController)
        addChild2(horizonPart)
    }

    /**
     * Runs only while the landscape is visible and the screen size is known.
     */
    override fun onLayout() {
        val vw = landscape.viewWidth
        val vh = landscape.viewHeight
        if (landscape.isVisible && vw != -1 && vh != -1) {
            val sky = skyRenderer
            // The smaller of min(side) * 0.15 / 66 and max(side) * 0.1 / 66. On a 1080 × 1920
            // screen that is 2.45 against 2.91, so 2.45.
            sky.scaleFactor = (min(vw, vh) * 0.15 / (66)).coerceAtMost(max(vw, vh) * 0.1 / 66).toFloat()
            val width: Int = viewWidth
            val height: Int = viewHeight
            val info = landscapeViewInfo.landscapeInfo
            // Cancelling before the cache is dropped snaps to the old target, so the tick never
            // reads a missing default.
            if (orientationIndex != landscape.orientation) {
                orientationIndex = landscape.orientation
                if (animating) {
                    cancelAnimation()
                }
                cachedDefaultTransform = null
            }
            // With no picture size there is nothing to place, so only the sky mask and the parts
            // are refreshed.
            if (width <= 0 || height <= 0) {
                if (fitToScreen) {
                    updateSkyMask()
                }
                invalidateRecursive(this)
                return
            }
            // Always refits, so the cache matches the current screen and orientation even when a
            // user transform wins.
            var transform: LandscapeTransform = compute()
            val landscapeTransform: LandscapeTransform? = userTransform
            if (landscapeTransform != null) {
                // Applies only while interactive. A scaled width plus 1 px that is still below the
                // screen width leaves bare edges. For example, scale 0.5 at width 1400 gives 701 <
                // 1080. The transform is cleared here and in this orientation's info, and later,
                // on the main thread, in the main info, which is then applied with the collection.
                if (interactive && (((landscapeTransform.scale * width) + 1) < vw)) {
                    // The stored user transform is narrower than the screen: discard it and persist the info
                    CrashlyticsFacade.reporter.report(java.lang.RuntimeException("userTransform.scale is less than screen width. Transform discarded. Probably due to the error in 2.29.26"))
                    landscape.transform = null
                    info.getOrientationInfo(landscape.orientation).transform = null
                    info.invalidateAll()
                    val mainInfo: LandscapeInfo = info.getMainInfo()
                    Platform.mainThread().post {
                        mainInfo.getOrientationInfo(landscape.orientation).transform = null
                        mainInfo.invalidateAll()
                        mainInfo.apply()
                        LandscapeInfoCollection.apply()
                    }
                } else {
                    transform = landscapeTransform
                }
            }
            val scale: Float = transform.scale
            // A forced ratio rewrites pan.x on every layout. getOrCreateTransform turns the fitted
            // default into a stored user transform when none exists yet.
            if (!xPanRatio.isNaN()) {
                transform = getOrCreateTransform()
                val maxPanX: Float = getMaxPanX(scale)
                transform.pan.values[0] = (0.5f - xPanRatio) * maxPanX * 2
                clampPan(transform)
            }
            val horizonPart = horizonPart
            val dob = checkNotNull(horizonPart.dob)
            dob.scale = scale
            val x = vw / 2.0f - ((width * scale) / 2) + transform.pan.values[0]
            dob.x = x
            val effectiveHeight = landscape.effectiveHeight * 1f
            val y = ceil((effectiveHeight - (height * scale) + transform.pan.values[1]).toDouble())
            dob.y = y.toFloat()
            if (fitToScreen) {
                updateSkyMask()
            }
            invalidateRecursive(this)
        }
    }

    /**
     * Shifts this view's own container by the parallax offset at the ground depth, scaled like the
     * picture. Nothing happens while horizonPart has no display object.
     */
    override fun updateDobTransform() {
        val groundY = resolveGroundY()
        val horizonDob = horizonPart.dob ?: return
        val scale = horizonDob.scale
        val offset = getPanOffset(groundY)
        offset.values[0] = offset.values[0] * scale
        offset.values[1] = offset.values[1] * scale
        val ownDob = checkNotNull(dob)
        ownDob.x = offset.values[0]
        ownDob.y = offset.values[1]
    }

    override fun updateTransform() {
        super.updateTransform()
        updateSignal.dispatch()
    }

    /**
     * The GlowPart is created once and kept across re-attachment. Resetting orientationIndex lets
     * the layout refit whenever the orientation is not 0.
     */
    override fun onAttached() {
        if (sky == null) {
            val sky = GlowPart()
            addChild2(sky)
            this.sky = sky
        }
        orientationIndex = 0
        layout()
    }

    /**
     * The container is created once and reused on later attaches. It is inserted at index 0 of the
     * parent's container, ahead of the children already there.
     */
    override fun doAttachDob() {
        var viewContainer = container
        if (viewContainer == null) {
            viewContainer = DisplayContainer()
            viewContainer.name = "landscape.view"
            fallbackDob = viewContainer
            container = viewContainer
        }
        val parentContainer = checkNotNull(parent).getContainer()
        parentContainer.addChildAt(viewContainer, 0)
        dob = viewContainer
    }

    // Advances the running transform animation on every ticker tick.
    private val tickListener = object : ObjectEventListener<Long> {
        override fun onEvent(value: Long) {
            if (disposed) {
                return
            }
            // Uses the ticker's delta, not the event value. A 16 ms delta at 1/1000 adds 0.016.
            val millis = context2.stage.ticker.delta
            var progress = animationProgress + millis * animationSpeed
            // The final frame at progress 1 is written first, and finishAnimation then removes
            // this listener and runs the end callback.
            var finished = false
            if (progress > 1.0f) {
                finished = true
                progress = 1.0f
            }
            animationProgress = progress
            val interpolation = animationInterpolator.getInterpolation(progress)
            val current = getOrCreateTransform()
            val landscapeTransform = animationTarget
            // A null target animates back to the default transform, which must already be cached.
            val target = landscapeTransform ?: cachedDefaultTransform
                ?: throw IllegalStateException("Required value was null.")
            current.scale = animationStartTransform.scale +
                (target.scale - animationStartTransform.scale) * interpolation
            current.pan.values[0] =
                (animationStartTransform.pan.values[0]) + (target.pan
                    .values[0] - animationStartTransform.pan.values[0]) * interpolation
            current.pan.values[1] =
                (animationStartTransform.pan.values[1]) + (target.pan
                    .values[1] - animationStartTransform.pan.values[1]) * interpolation
            updateChildPosition()
            if (finished) {
                finishAnimation()
            }
        }
    }

    /**
     * A running animation is first snapped to its target. The start is the transform on screen
     * now. The target is copied, so the caller may reuse its object. The default speed gives a
     * 1000 ms run.
     */
    fun startAnimation(transform: LandscapeTransform?, speed: Float = 1.0f / 1000, callback: (() -> Unit)?) {
        if (animating) {
            cancelAnimation()
        }
        animationStartTransform.assign(this.transform)
        animationTarget = transform?.let {
            val copy = LandscapeTransform()
            copy.assign(it)
            copy
        }
        animationProgress = 0.0f
        this.animationSpeed = speed
        animating = true
        onAnimationEnd = callback
        context2.stage.ticker.signal.add(tickListener)
    }

    private fun refreshLayout() {
        updateChildPosition()
        transformSignal.dispatch()
        // Iterates a copy, so a listener may add or remove listeners while the list runs.
        onViewChange.toList().forEach { it() }
    }

    /**
     * Fits the picture to the stage and writes the result into the cached object in place. Callers
     * that hold defaultTransform therefore see the change. It throws until both sizes are known.
     */
    fun compute(): LandscapeTransform {
        if (!hasSize()) {
            throw IllegalStateException("width or height is -1")
        }
        // A transform fixed by setOrigin or setZoom is cached and returned as is, without fitting
        // or clampPan.
        fixedTransform?.let { cachedDefaultTransform = it; return it }
        if (cachedDefaultTransform == null) cachedDefaultTransform = LandscapeTransform()
        val transform: LandscapeTransform = checkNotNull(cachedDefaultTransform)
        val stageScale: Float = stageScale
        val manifest = checkNotNull(this.landscapeViewInfo.landscapeInfo.manifest)
        val baseOriInfo = manifest.getOrientationInfo(1)
        val orientationInfo = manifest.getOrientationInfo(landscape.orientation)
        val stage = checkNotNull(landscape.stage)

        // In mode 4 without fitToScreen, the stage is covered by the larger of the two ratios,
        // with zero pan and no clamping.
        if (context2.mode == 4 && !fitToScreen) {
            transform.pan.values[0] = 0.0f
            transform.pan.values[1] = 0.0f
            transform.scale = max(stage.width.toFloat() / viewWidth.toFloat(),
                stage.height.toFloat() / viewHeight.toFloat()
            )
            return transform
        } else {
            transform.scale = stage.width.toFloat() / viewWidth.toFloat()
        }
        if (context2.isPreview()) {
            // Widened so the preview overlap on both sides falls off screen.
            transform.scale = stage.width.toFloat() / (viewWidth.toFloat() - ((overlap.values[0] * stageScale) * 2.0f))
        }

        if (orientationInfo != null) {
            val undisclosedSize = orientationInfo.undisclosedSize
            val visibleHeight = landscape.effectiveHeight - context2.bottomPadding()

            // Fit the undisclosed area into the visible part of the screen
            transform.scale = landscape.viewWidth / (undisclosedSize.width * stageScale)
            val p = (visibleHeight / (undisclosedSize.height * stageScale))
            if ((transform.scale) > p) {
                transform.scale = p
            }
            transform.scale =
                transform.scale.coerceAtLeast(landscape.viewWidth / ((viewWidth.toFloat() - (overlap.values[0] * stageScale) * 2.0f)))
        }

        if (orientationInfo != null) {
            // Puts the pivot column at screen centre, truncated to whole pixels. Example:
            // viewWidth 1400, pivot.x 600 and scale 1.35 give (700 - 600) * 1.35 = 135.
            transform.pan.values[0] =
                (((viewWidth / 2 - (orientationInfo.pivot.values[0] * stageScale)) * transform.scale).toInt()).toFloat()
        }
        // The pivot row comes from the current orientation, else from orientation 1. If both are
        // missing, pan.y keeps whatever the reused cache held.
        val suggestY: Float = if (orientationInfo != null) {
            orientationInfo.pivot.values[1]
        } else if (baseOriInfo != null) {
            baseOriInfo.pivot.values[1]
        } else {
            Float.NaN
        }
        if (!suggestY.isNaN()) {
            // Puts the pivot row at effectiveHeight, since the picture's y plus pivotY * scale
            // then equals effectiveHeight.
            transform.pan.values[1] =
                (((viewHeight.toFloat() - (suggestY * stageScale)) * transform.scale).toInt()).toFloat()
        }
        clampPan(transform)
        return transform
    }

    /**
     * Goes through setPan, so signals and onViewChange listeners fire, and the current vertical
     * pan is kept.
     */
    private fun applyXPanRatio() {
        if (xPanRatio.isNaN()) throw IllegalStateException("myXPanRatio is NaN")
        val transform: LandscapeTransform = getOrCreateTransform()
        setPan(
            (0.5f - xPanRatio) * getMaxPanX(transform.scale) * 2,
            transform.pan.values[1]
        )
    }

    /**
     * A cancel without a running animation is only reported. Otherwise the view jumps to the end
     * state: the target is copied into the user transform, or a null target clears it back to the
     * default.
     */
    private fun cancelAnimation() {
        if (!animating) {
            CrashlyticsFacade.reporter.report(java.lang.IllegalStateException("Animation is not in progress"))
            return
        }
        val landscapeTransform: LandscapeTransform? = animationTarget
        if (landscapeTransform != null) {
            getOrCreateTransform().assign(landscapeTransform)
        } else {
            setTransform(null as LandscapeTransform?)
        }
        stopAnimating()
    }

    /**
     * Half of the amount by which the scaled picture overflows the screen. In preview the overlap
     * is also subtracted, and the result never goes below 0. Example: viewWidth 1400, scale 1 and
     * screen 1080 give 160, or 120 in preview with overlap 40. While the width is unknown it
     * returns the screen width.
     */
    private fun getMaxPanX(scale: Float): Float {
        val stageWidth: Int = landscape.viewWidth
        if (viewWidth == -1) {
            return stageWidth.toFloat()
        }
        val halfOverflow = ((viewWidth.toFloat() * scale) - (stageWidth * 1.0f)) / 2
        return MathUtils.clampMin(
            0f,
            if (context2.isPreview()) halfOverflow - (overlap.values[0] * stageScale * scale) else halfOverflow
        )
    }

    /**
     * Updates the transform of each part that has a display object and no scaled child. Other
     * parts pass the call to their children, and a childless part without a display object is
     * skipped.
     */
    private fun invalidateRecursive(lp: LandscapePart?) {
        if (lp == null) return
        if (!lp.hasScaledChild() && lp.dob != null) {
            lp.updateTransform()
            return
        }
        lp.children.forEach { c: LandscapePart ->
            invalidateRecursive(c)
        }
    }

    /**
     * The callback runs after the listener is removed, so it may start a new animation.
     */
    private fun finishAnimation() {
        val callback = onAnimationEnd
        stopAnimating()
        callback?.invoke()
    }

    private fun stopAnimating() {
        animating = false
        context2.stage.ticker.signal.remove(tickListener)
    }

    /**
     * pan.x stays within ±getMaxPanX. Larger pan.y moves the picture down. The lower bound, 0 or a
     * plugin's yMinPan, keeps its bottom from rising above effectiveHeight. The lower bound is
     * applied before the upper one, so the upper wins if they cross.
     */
    private fun clampPan(transform: LandscapeTransform) {
        val scale = transform.scale
        val rootHeight = viewHeight * scale
        val manifest = checkNotNull(landscapeViewInfo.landscapeInfo.manifest)
        val baseOriInfo = manifest.getOrientationInfo(1)
        val orientationInfo = manifest.getOrientationInfo(landscape.orientation)
        val maxPanX = getMaxPanX(scale)
        val pan = transform.pan
        val panX = pan.values[0]
        if (panX < -maxPanX) {
            pan.values[0] = -maxPanX
        } else if (pan.values[0] > maxPanX) {
            pan.values[0] = maxPanX
        }
        var yMinPan = 0f
        if ((manifest.type == "plugin") && !manifest.yMinPan.isNaN() && !DebugFlags.isDebug) {
            yMinPan = (manifest.yMinPan * stageScale) * scale
        }
        if (context2.isPreview()) {
            yMinPan += ((overlap.values[1] * stageScale) * scale)
        }
        if (transform.pan.values[1] < yMinPan) {
            val pan2 = transform.pan
            pan2.values[1] = yMinPan
        }
        var maxY = rootHeight
        if (manifest.yMaxPan.isNaN()) {
            // When panning down is not allowed, the largest pan.y leaves the pivot row at the
            // screen bottom. Example: viewHeight 1000, pivotY 800 and scale 1.2 give 240.
            if (!manifest.isPanDownAllowed && !DebugFlags.isDebug) {
                var pivotY: Float = landscapeViewInfo.manifest.height.toFloat()
                if (orientationInfo != null) {
                    pivotY = orientationInfo.pivot.values[1]
                } else if (baseOriInfo != null) {
                    pivotY = baseOriInfo.pivot.values[1]
                }
                maxY = (viewHeight - pivotY * stageScale) * scale
            }
        } else {
            maxY = (manifest.yMaxPan * stageScale) * scale
        }
        if (context2.isPreview()) {
            maxY += ((overlap.values[1] * stageScale) * scale)
        }
        if (transform.pan.values[1] > maxY) {
            val pan3 = transform.pan
            pan3.values[1] = maxY
        }
    }

    /** Dispatched on each frame of the stage, with its time (ms). */
    val rootSignal: MotionSignal<Long>
        get() = context2.stage.ticker.onTick

    /** The sky part of the view. */
    val skyModel: ScreenController
        get() = screenController

    /** The part holding the scaled and panned landscape content. */
    val stageRoot: HorizonPart
        get() = horizonPart

    /** The part the landscape's own parts hang on: the scaled and panned [horizonPart]. */
    val rootPart: HorizonPart
        get() = horizonPart

    /**
     * Makes [part] a part of this view, so it is laid out and updated with it.
     */
    fun registerSource(part: LandscapePart) {
        // Skips parts already attached here, so repeated calls do not add a part twice.
        if (part.parent !== this) addChild2(part)
    }

    /** The parallax angles last given to [setParallax]. */
    fun parallaxInput(): Vector2 = parallaxAngle

    /** The offset the parallax shifts the view by, null before any parallax. */
    fun focusVector(): Vector2? = parallaxOffset

    /** The width of the landscape picture, in landscape pixels. */
    val contentWidth: Float
        get() = landscapeWidth.toFloat()

    /** The height of the landscape picture, in landscape pixels. */
    val contentHeight: Float
        get() = height2.toFloat()

    /**
     * Non-null once setOrigin or setZoom runs. compute then returns it instead of fitting. Neither
     * setter relays out.
     */
    private var fixedTransform: LandscapeTransform? = null

    /** Fixes the default pan at ([x], [y]) from the bottom centre instead of fitting the screen. */
    fun setOrigin(x: Float, y: Float) {
        // setOrigin and setZoom share this object, so each keeps the value the other stored.
        val t = fixedTransform ?: LandscapeTransform().also { fixedTransform = it }
        t.pan.values[0] = x
        t.pan.values[1] = y
    }

    /** Fixes the default scale at [value] instead of fitting the screen. */
    fun setZoom(value: Float) {
        val t = fixedTransform ?: LandscapeTransform().also { fixedTransform = it }
        t.scale = value
    }

    /** Moves the landscape by the TV remote's keys. */
    val scroller = KeyScroller()
}
