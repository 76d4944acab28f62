/*
 * Base wallpaper view. It owns the landscape nest and its controller, a mirror that draws from the
 * nest, a HUD holding the landscape panel and selection indicator, and optional top cover and dark
 * glass rectangles. attachLandscape must run before anything else: it builds every lateinit part,
 * calls the subclass's createInspectorController, and sets isViewCreated. Panel, nest, night and
 * dark changes call invalidate, which leaves positioning to the subclass's layout. Content changes
 * only update the dark glass alpha. Disposal removes those listeners and detaches the controller,
 * but only if the view was created.
 */
package wallpaper

import android.content.Intent
import app.animation.props.ObjectProperties
import core.AppContext
import core.Log
import core.Platform
import display.DisplayInfo
import landscape3.Landscape
import landscape3.LandscapeNest
import landscapecontext.LandscapeContext
import app.ui.skin.LandscapePanel
import rs.lib.mp.pixi.Rectangle
import ui.widgets.FlowGroup
import math.mapRange
import mirror.Mirror
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayUtil
import app.tablet.WallpaperLandscapePanel
import animation.Tween
import app.ui.button.BaseController
import app.ui.button.NanoMonitor
import app.ui.scheme.UiSchemeController
import units.Units
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.wallpaper.Wallpaper

abstract class WallpaperViewBase(val engine: Wallpaper.WallpaperEngine) : FlowGroup() {
    protected lateinit var mirror: Mirror
    protected var darkGlassLayer: Rectangle? = null
    private var topCoverInstance: Rectangle? = null
    protected var mainPage: DisplayContainer = DisplayContainer()
    /**
     * Set to true only by attachLandscape. Disposal checks it before touching the lateinit
     * listeners' owners.
     */
    protected var isViewCreated: Boolean = false
        private set
    protected lateinit var nanoMonitor: NanoMonitor
    /**
     * Pixel height of the mirrored strip under the landscape. It is reset and recomputed by the
     * subclass on each layout.
     */
    protected var mirrorHeight = 0
    /**
     * Last offset requested. Equal repeat values make setClipOffset return early.
     */
    private var clipOffset = 0F
    private var clipTween: Tween? = null
    protected var topInset = 0
    private lateinit var uiSchemeController: UiSchemeController
    lateinit var landscapeController: LandscapeWallpaperController
    private lateinit var landscapeNest: LandscapeNest
    protected lateinit var hud: BaseController

    /**
     * Throws if read before attachLandscape, since landscapeNest is lateinit.
     */
    val landscape: Landscape
        get() = landscapeNest.landscape

    val contentWatcher: LandscapeContext
        get() = landscapeController.context

    protected lateinit var landscapePanel: LandscapePanel
    protected lateinit var selectionIndicator: BoolCallback
    protected var dark: Boolean = false
    private var night: Boolean = false
    private val bottomCover: Rectangle = Rectangle()
    private val nestListener: (Any?) -> Unit
    private val panelListener: ObjectEventListener<Event>
    private val panelBottomListener: ObjectEventListener<Event>
    private val inspectorListener: ObjectEventListener<DeltaEvent>

    init {
        bottomCover.setName("bottom_cover")
        // Corners 0 and 1 are fully transparent and corners 2 and 3 opaque black, so the cover
        // shades from clear to black.
        bottomCover.setCornerColorArgb(0, 0x0)
        bottomCover.setCornerColorArgb(1, 0x0)
        bottomCover.setCornerColorArgb(2, -0x1000000)
        bottomCover.setCornerColorArgb(3, -0x1000000)

        panelListener = object : ObjectEventListener<Event> {
            override fun onEvent(value: Event) {
                invalidate()
            }
        }
        panelBottomListener = object : ObjectEventListener<Event> {
            override fun onEvent(value: Event) {
                invalidate()
            }
        }
        nestListener = { _ -> invalidate() }
        // Content changes only refresh the dark glass alpha, and only once the dark glass has been
        // built.
        inspectorListener = object : ObjectEventListener<DeltaEvent> {
            override fun onEvent(value: DeltaEvent) {
                val darkGlass = darkGlassLayer
                if (darkGlass != null) {
                    updateDarkGlassAlpha(darkGlass)
                }
            }
        }
    }

    /**
     * The cover is created on first access and reused afterwards.
     */
    protected val topCover: Rectangle
        get() {
            var cover = topCoverInstance
            if (cover == null) {
                cover = Rectangle()
                topCoverInstance = cover
                cover.setName("top_cover")
            }
            return cover
        }

    /**
     * Lays the view out again, as the options now say.
     */
    fun refresh() {
        invalidate()
    }

    fun attachLandscape(landscape: Landscape) {
        // The nest and controller share the engine's landscape context.
        landscapeNest = LandscapeNest(engine.landscapeContext)
        landscapeNest.changeDispatcher.add(nestListener)
        Log.i("Wallpaper, landscapeNest=$landscapeNest")
        landscapeNest.setLandscape(landscape)
        landscapeController = LandscapeWallpaperController(engine, landscapeNest, engine.landscapeContext)
        landscapeController.attach(landscape)
        // The click opens the alarm list from the main thread. FLAG_ACTIVITY_NEW_TASK is needed
        // because the start comes from an application context, not an activity.
        landscapeController.onAlarmClockClick.addListener {
            Platform.mainThread().post {
                val intent = Intent(AppContext.context, AlarmListActivity::class.java)
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                AppContext.context.startActivity(intent)
            }
        }
        isViewCreated = true
        addChild(mainPage)
        nanoMonitor = NanoMonitor()
        Platform.mainThread().post {
            if (isDisposed) {
                return@post
            }
        }
        // Status bar height converted from dp to pixels. Subclasses use it for top spacing.
        topInset = Units.dpToPx(DisplayInfo.getInstance().statusBarHeight)
        mainPage.addChild(landscapeNest)
        hud = BaseController()
        addChild(hud)
        selectionIndicator = BoolCallback(this)
        DisplayUtil.setChildAttached(hud, selectionIndicator, true)
        // The mirror draws the nest. Whether it is attached or visible is decided during layout.
        val mirror = Mirror()
        mirror.setSource(landscapeNest)
        this.mirror = mirror
        landscapePanel = WallpaperLandscapePanel(landscapeNest)
        hud.addChild(landscapePanel)
        // Panel visibility and size changes trigger a new layout through invalidate.
        landscapePanel.onVisibilityChange.add(panelListener)
        landscapePanel.onSizeChange.add(panelBottomListener)
        contentWatcher.onChange.add(inspectorListener)
        // Subclass hook, called after the HUD and panel exist.
        createInspectorController()
        // The view must already be on a stage here, otherwise this throws.
        val stage = checkNotNull(this.stage)
        val uiSchemeController = UiSchemeController(stage.uiManager, landscapeNest)
        uiSchemeController.startListening()
        this.uiSchemeController = uiSchemeController
        stage.renderer.requestRender()
    }

    /**
     * Built on first use with the same translucent black on all four corners. Its alpha is then
     * set by updateDarkGlassAlpha.
     */
    protected fun getDarkGlass(): Rectangle {
        var darkGlass = darkGlassLayer
        if (darkGlass == null) {
            darkGlass = Rectangle()
            darkGlassLayer = darkGlass
            darkGlass.setName("darkGlass")
            darkGlass.setCornerColorArgb(0, 0x60000000)
            darkGlass.setCornerColorArgb(1, 0x60000000)
            darkGlass.setCornerColorArgb(2, 0x60000000)
            darkGlass.setCornerColorArgb(3, 0x60000000)
        }
        return darkGlass
    }

    fun setNightMode(v: Boolean) {
        // An unchanged value returns early, so invalidate runs only on a real change.
        if (night == v) {
            return
        }
        night = v
        invalidate()

    }

    fun setDarkMode(w: Boolean) {
        if (this.dark == w) {
            return
        }
        this.dark = w
        invalidate()
    }

    /**
     * Moves mainPage vertically. While rendering is paused it jumps straight to the value and
     * requests one frame. The first call with rendering active only creates the 250 ms y tween and
     * jumps without animating. Later calls retarget the tween, stopping it first if it is running,
     * and then start it again.
     */
    protected fun setClipOffset(value: Float) {
        if (clipOffset == value) {
            return
        }
        clipOffset = value

        val renderer = requireStage().renderer
        if (renderer.isRenderPaused) {
            mainPage.setY(value)
            renderer.requestRender()
            return
        }

        val tween = clipTween
        if (tween == null) {
            val newTween = ObjectProperties.yProperty(mainPage)
            newTween.setDuration(250L)
            clipTween = newTween
            mainPage.setY(value)
            return
        }

        tween.target = value
        if (tween.isRunning) {
            tween.stop()
        }

        tween.start()
    }

    protected fun isSkyOrOcean(landscape: Landscape?): Boolean {
        // A missing landscape counts as neither.
        if (landscape == null) return false

        val info: LandscapeInfo = landscape.requiredInfo
        val id = info.id
        return id == "com.yowindow.sky" || id == "com.yowindow.ocean"
    }

    protected fun updateDarkGlassAlpha(darkGlass: Rectangle) {
        val result = contentWatcher.astro
        val darkness = result.sunMoonState.sun.elevation
        val start = 3F
        val end = 5F
        val min = 0F
        val max = 1F
        // Maps sun elevation from the range 3..5 onto alpha 0..1, so an elevation of 4 sits
        // halfway.
        val alpha = mapRange(darkness.toFloat(), start, end, min, max)
        darkGlass.setAlpha(alpha)
    }

    protected abstract fun createInspectorController()

    /**
     * Listeners are removed only when attachLandscape ran, since before that the lateinit fields
     * they live on are unset. The controller is detached after its listeners are gone.
     */
    override fun doBeforeChildrenDispose() {
        if (isViewCreated) {
            landscapeNest.changeDispatcher.remove(nestListener)

            landscapePanel.onVisibilityChange.remove(panelListener)
            landscapePanel.onSizeChange.remove(panelBottomListener)
            contentWatcher.onChange.remove(inspectorListener)

            uiSchemeController.stopListening()
        }

        if (isViewCreated) {
            landscapeController.detach()
        }
    }
}
