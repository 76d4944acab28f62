/*
 * Hosts the landscape and the heads-up controls drawn over it, and keeps their layout, gestures
 * and transient effects in step. initHud must run once, before most members are used: it sizes the
 * spacing, builds the landscape nest and its controller, wires gesture, window and landscape
 * listeners, makes the shared containers and then calls the subclass hook createChildren. Each
 * layout pass goes through doLayout to onResize, which by default only recomputes the
 * read-conflict level, and then dispatches onAfterLayout. setInspectorState and
 * applyScrollProgress bracket a scroll, and setHudAlpha drives the inspector's progress between
 * them through shared fields. Teardown in doBeforeChildrenDispose undoes the wiring only when
 * initHud has run.
 */
package app.tablet

import landscape3.LandscapeView
import rs.lib.mp.event.Callbacks
import app.animation.props.ObjectProperties
import app.base2.BadgeContainer
import landscapecontext.LandscapeContext
import app.copyright.CopyrightBar
import build.BuildFlags
import geom.Vector2
import window.AppWindow
import landscape3.LandscapeController
import window.LandscapeWindowView
import window.PreloadTask
import window.WizardHandlerBase
import math.MathUtils
import core.Log
import core.Platform
import app.services.CrashlyticsFacade
import app.snooze.SnoozePanel
import animation.Tween
import app.ui.button.BaseController
import app.ui.button.NanoMonitor
import app.ui.button.PressButton
import app.ui.button.ScrollLimits
import app.timebar.TimeBar
import layout.HorizontalLayout
import layout.VerticalLayout
import app.ui.scheme.LandscapeGlView
import app.ui.scheme.UiSchemeController
import app.ui.skin.Arrow
import app.ui.skin.HeartIndicator
import app.ui.skin.HeroAnimation
import app.ui.skin.PullRefreshController
import app.ui.skin.WinScreenPanel
import header.HeaderView
import landscape2.LandscapeStage
import landscape3.Landscape
import landscape3.LandscapeChangeEvent
import landscape3.LandscapeNest
import yo.lib.mp.model.location.Location
import landscape3.TouchScrollController
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.TextureBinding
import rs.lib.mp.pixi.Sprite2
import rs.lib.mp.pixi.TextureRegion
import rs.lib.mp.ui.FlowContainer
import ui.widgets.FlowGroup
import view.ticker.ViewTicker
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.UiOptions

/**
 * Most members are lateinit and are assigned in initHud or by the subclass's createChildren, so
 * reading them earlier throws UninitializedPropertyAccessException.
 */
abstract class LandscapeHud(val view: LandscapeGlView) : LandscapeNestHolder() {
    lateinit var refreshSwitchController: PullRefreshController
        protected set
    lateinit var nanoMonitor: NanoMonitor

    lateinit var landscapeController: LandscapeController
    
    lateinit var timeBarController: InfoViewController
        protected set
    lateinit var forecastPanelController: HomeScreenController
        protected set
    lateinit var timeIndicatorController: MomentBarController
        protected set
    lateinit var liveButtonController: LiveButtonController
        protected set
    lateinit var inspectorFolderController: InspectorFolderController
        protected set
    lateinit var infoFlowController: ScreenController
        protected set
    lateinit var precipitationChanceController: PrecipitationChanceButton
        protected set
    lateinit var landscapeViewButtonsController: EditButtonsPanel
        protected set
    lateinit var leftContainer: FlowContainer
        protected  set
    lateinit var bottomContainer: FlowContainer
        protected set
    var bottomInset = 0
    lateinit var landscapeButton: LandscapeButton
    lateinit var landActionsButton: LandscapeActionsButton
    lateinit var reportWeatherButton: ReportWeatherButton
        protected set
    lateinit var radarButton: RadarButton
    lateinit var testButton: PressButton
    protected lateinit var alertButton: WarningButton
    lateinit var alarmPromptController: SnoozePanel
        protected set
    var popupController: CharacterBase? = null
        protected set
    protected var timeline: WeatherForecastButton? = null
    lateinit var eventBox: BadgeContainer
    /**
     * Set by setGame; removeGame throws when it is still null.
     */
    @JvmField
    protected var game: ViewTicker? = null
    /**
     * Made and given direction 3 on the first getOrCreateArrow call, then reused.
     */
    private var arrow: Arrow? = null
    protected lateinit var copyrightBar: CopyrightBar
    protected lateinit var timeBarContainer: DisplayContainer
    protected lateinit var uiSchemeController: UiSchemeController
        
    lateinit var debugPanelController: DebugPanel
        protected set
    var contentTop = 0f
    @JvmField
    var baseSize = 0f
    @JvmField
    var hudSize = 0f
    /**
     * Starts as NaN, which equals no float, so the first setHudY call always gets past its
     * equality check.
     */
    private var hudY = Float.NaN
    private var tween: Tween? = null
    /**
     * Together with inspectorStartAlpha and inspectorAnimating, this is written by
     * setInspectorState and read by setHudAlpha and applyScrollProgress during one scroll.
     */
    private var inspectorStartY = 0f
    private var inspectorAnimating = false
    private var inspectorStartAlpha = 0f
    private var initialized = false
    /**
     * Made in initHud; updateHudConflictLevel sets its level, and the test button and buttonLimits
     * use it as their limit.
     */
    lateinit var hudReadConflict: ScrollLimits
        private set
    /**
     * Counts message banners that have been started and have not yet fired their finished event.
     */
    private var pendingMessages = 0
    private var time = 0

    lateinit var hud: Hud
        protected set
    
    lateinit var topBar: BaseController
    lateinit var bottomInsetBar: Rectangle

    /**
     * Made on the first setOverlayVisible(true) and added to the stage rather than to this
     * container.
     */
    private var overlay: Sprite2? = null
    private var overlayVisible = false
    
    lateinit var header: HeaderView
        protected set
    private var currentLandscape: Landscape? = null

    /**
     * Added to the size-change signals of leftContainer and bottomContainer, so any change in
     * their size lays the screen out again.
     */
    protected val stageListener: ObjectEventListener<Event> = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            relayout()
        }
    }

    protected val eventHandler: (Event) -> Unit = { e -> relayout() }

    /**
     * Runs when the nest changes its landscape: it moves landscapeListener from the old landscape
     * to the new one, so only the landscape on show triggers updates. If the landscape is the
     * same, it only recomputes the conflict level.
     */
    private val landscapeEventHandler: (Any?) -> Unit = { _ ->
        if (currentLandscape != landscape) {
            currentLandscape?.viewsChanged?.remove(landscapeListener)
            currentLandscape = landscape
            landscape.viewsChanged.add(landscapeListener)
        }
        updateHudConflictLevel()
    }

    /**
     * Fires only when hasPendingMessages changes between false and true.
     */
    @JvmField
    val updateEvent = Signal()

    val actions = BaseController()

    /**
     * Serves as the glass that setGlassVisible attaches or detaches; glassVisibleFlag reports
     * whether it is attached now.
     */
    @JvmField
    val background = Rectangle().apply {
        isInteractive = true
    }

    private val landscapeListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateHudConflictLevel()
        }
    }

    /**
     * The disposed check runs inside the posted block, because the hud can be disposed between the
     * post and the moment the block runs.
     */
    protected var windowListener: () -> Unit = {
        Platform.get().runOnUi {
            if (!isDisposed) {
                view.hudEvents.refresh()
            }
        }
    }
        private set

    /**
     * Built on the first read of actionsContainer, taking hudSize as it is then; read before
     * initHud, the spacing would be 0.
     */
    private val actionsContainerLazy = lazy {
        val builder = HorizontalLayout().apply {
            setSpacing(hudSize)
            setVerticalAlign(2)
        }
        FlowContainer(builder).apply {
            isInteractive = true
            setMouseChildren(false)
            setName("actionsContainer")
            setFillWidth(true)
        }
    }
    private val infoPanelLazy = lazy { WinScreenPanel(view.screen) }

    val actionsContainer: FlowContainer
        get() = actionsContainerLazy.value

    /** Horizontal gap between controls and from the screen edges. */
    val spacingX: Float
        get() = hudSize

    /** Vertical gap between controls. */
    val spacingY: Float
        get() = hudSize

    val topGap: Float
        get() = baseSize

    val sideInset: Float
        get() = baseSize

    /** The round buttons' row: [bottomContainer], as the tablet screen names it. */
    val buttonContainer: FlowContainer
        get() = bottomContainer

    /** Round buttons stop at the hud's read-conflict level. */
    val buttonLimits: ScrollLimits
        get() = hudReadConflict

    /** The bar over the system navigation area: [bottomInsetBar], as the screens name it. */
    var bottomBar: Rectangle
        get() = bottomInsetBar
        set(value) {
            bottomInsetBar = value
        }

    val bottomSpacer = Rectangle()

    val leftBottomContainer = FlowGroup()

    val bottomPanel = FlowGroup()

    var inspectorTimeline: WeatherForecastButton?
        get() = timeline
        set(value) {
            timeline = value
        }

    val isActive: Boolean
        get() = initialized

    /**
     * True while the glass background is attached to a parent.
     */
    val glassVisibleFlag: Boolean
        get() = background.parent != null

    val needsLayout: Boolean
        get() = isInvalid()

    fun invalidateLayout() {
        invalidate()
    }

    fun getViewMode(): Int = landscapeModel.getViewMode()


    val infoPanel: WinScreenPanel
        get() = infoPanelLazy.value

    /** The landscape's actions panel, that the time mode and the actions button show or hide. */
    open val actionsPanel: WinScreenPanel
        get() = infoPanel

    /**
     * Fires updateEvent only when the count moves between zero and non-zero: 0→1 and 1→0 dispatch,
     * while 1→2 and 2→1 do not.
     */
    private fun setPendingMessages(value: Int) {
        if (pendingMessages == value) return
        val hadPending = hasPendingMessages()
        pendingMessages = value
        if (hadPending != hasPendingMessages()) {
            updateEvent.dispatch()
        }
    }

    /**
     * Marks the gesture's event consumed exactly when the hud's events were; the cast throws if
     * the value passed is not an Event.
     */
    private fun onDoubleTouch(e: Any?) {
        val consumed = view.hudEvents.isConsumed()
        (e as Event).consumed = consumed
    }

    /**
     * A swipe up on the landscape hides the hud and a swipe down shows it again; the options keep
     * the state and which of the two swipes the user has done.
     */
    private fun onHudSwipe(visible: Boolean) {
        // Repeated swipes in the direction already shown change nothing and write no options.
        if (hud.isExpanded() == visible) return
        // The hud changes at once, while the options are written later on the main thread
        // controller.
        hud.setExpanded(visible)
        Platform.getMainThreadController().post {
            UiOptions.hud.isVisible = visible
            // Each flag is only ever set to true here, recording that the user has done that swipe
            // at least once.
            if (visible) GeneralOptions.wasHudSwipedDown = true else GeneralOptions.wasHudSwipedUp = true
            YoModel.options.apply()
        }
    }

    /**
     * Wired to the controller's onSwipeUp, so a swipe up hides the hud.
     */
    private fun onSwipeUp(e: Any?) = onHudSwipe(false)

    /**
     * Wired to the controller's onInertiaStart in initHud, so this is what shows the hud again.
     */
    private fun onSwipeDown(e: Any?) = onHudSwipe(true)

    private fun onSafeInsetsChange(value: Any?) {
        relayout()
    }

    private fun onWindowModeChange(value: Any?) {
        relayout()
    }

    val landscapeModel: AppWindow
        get() = view.getWindow()

    /**
     * Animates the hud's y over 250 ms. On the first call the tween is created and hud.y jumps
     * straight to the target, so only later calls animate visibly. A running tween is stopped and
     * restarted, so a new target given mid-move takes over from the current position.
     */
    protected fun setHudY(y: Float) {
        if (hudY == y) return
        hudY = y
        val currentTween = tween ?: run<Tween> {
            ObjectProperties.yProperty(hud).apply {
                setDuration(250)
                tween = this
                hud.y = y
            }
        }
        currentTween.target = y
        if (currentTween.isRunning) {
            currentTween.stop()
        }
        currentTween.start()
    }

    val landscapeSettings: LandscapeContext
        get() = landscapeController.context

    /**
     * Returns the single cached arrow, creating it on the first call.
     */
    protected fun getOrCreateArrow(): Arrow {
        var arrow = arrow
        if (arrow == null) {
            arrow = Arrow()
            arrow.setDirection(3)
            this.arrow = arrow
        }
        return arrow
    }

    fun setDarkGlassVisible(value: Boolean) {
        // Index 1 puts the dark glass above the hud.
        setDarkGlassVisibleAt(value, 1)
    }

    fun setDarkGlassVisibleAt(value: Boolean, index: Int) {
        setGlassVisible(value, index)
        // Has to come after setGlassVisible, which resets alpha to 0; the result is black glass at
        // half opacity.
        background.alpha = 0.5f
        background.setColor(0x0)
        relayout()
    }
    
    // index 1 places the glass right above the hud, any other value right below it
    fun setGlassVisible(value: Boolean, index: Int = 2) {
        // Plain glass stays fully transparent; only setDarkGlassVisibleAt makes it visible.
        background.alpha = 0f
        // The insertion index is taken from the hud's current position, so the glass lands next to
        // the hud wherever the hud sits among the children.
        var indexInRoot = children.indexOf(hud)
        if (index == 1) {
            indexInRoot++
        }
        DisplayUtil.setChildAttached(this, background, value, indexInRoot)
        relayout()
    }

    fun setOverlayVisible(value: Boolean) {
        // Does nothing when the state is unchanged, so the sprite is created at most once.
        if (overlayVisible == value) return
        overlayVisible = value
        
        var overlay = overlay
        if (overlay == null) {
            // Throws IllegalStateException when the stage has no render target.
            val texture = checkNotNull(requireStage().renderTarget).texture
            val image = Sprite2(
                TextureRegion(
                    texture,
                    Rect2(0f, 0f, texture.width.toFloat(), texture.height.toFloat()),
                ),
            )
            // Shifted down by 100 (phone) or 400 (otherwise) times the hit-tester scale; at scale
            // 2 on a tablet that is y = 800, drawn at 0.65 scale.
            image.y = requireStage().hitTester.scale * if (BuildFlags.isPhone()) 100f else 400f
            val scale = if (BuildFlags.isPhone()) 1f else 0.65f
            image.scaleX = scale
            image.scaleY = scale
            // Sits on the stage and not in this container, which is why doBeforeChildrenDispose
            // detaches it by hand.
            requireStage().addChild(image)
            this.overlay = image
            overlay = image
        }
        overlay.setVisible(value)
    }
    
    /**
     * A repeated value is ignored; otherwise every time-dependent control is told in turn and the
     * screen is laid out again.
     */
    fun setTime(t: Int) {
        if (time == t) return
        time = t
        liveButtonController.markPendingUpdate()
        timeIndicatorController.refresh()
        inspectorFolderController.refreshLayout()
        landscapeViewButtonsController.requestVisibilityUpdate()
        precipitationChanceController.refresh()
        infoFlowController.refreshVisibility()
        actionsPanel.updateTimeLabel()
        relayout()
    }
    
    fun getTime(): Int = time
    
    /**
     * Ends a scroll that setInspectorState began. If the inspector was animating and its progress
     * stopped exactly at 0 or 1, the animation is finished; otherwise the folder snaps by the 0.5
     * threshold, so 0.7 becomes expanded and 0.3 collapsed. It then turns back on the interaction
     * that setInspectorState turned off.
     */
    fun applyScrollProgress(progress: Float) {
        val folderProgress = inspectorFolderController.getProgress()
        val expanded = folderProgress > 0.5
        if (inspectorAnimating) {
            inspectorAnimating = false
            inspectorFolderController.setAnimating(false)
            if (folderProgress == 0f || folderProgress == 1f) {
                inspectorFolderController.finishAnimation()
            } else {
                inspectorFolderController.setExpanded(expanded)
            }
        }
        forecastPanelController.getView().isInteractive = true
        timeBarController.view.isInteractive = true
        // Skipped on phones and when the window state is 2; there the actions container is shown
        // only when progress is past 0.5.
        if (!BuildFlags.isPhone() && landscapeModel.state != 2) {
            actionsContainer.isInteractive = true
            actionsContainer.setVisible(progress > 0.5f)
        }
        infoPanel.isInteractive = true
    }

    /**
     * Fades the time bar, forecast panel, actions container (not on phones) and, while it is
     * visible, the info panel.
     */
    open fun setHudAlpha(alpha: Float) {
        timeBarController.view.getBackground().setFade(alpha)
        timeBarController.view.alpha = alpha
        forecastPanelController.getView().alpha = alpha
        if (!BuildFlags.isPhone()) {
            actionsContainer.alpha = alpha
        }
        if (infoPanel.isVisible) {
            infoPanel.alpha = alpha
        }
        if (inspectorAnimating) {
            // Progress is the start alpha plus alpha minus the start y, clamped to [0, 1]; with a
            // start alpha of 0, a start y of 0.2 and alpha 0.5, it is 0.3.
            var progress = inspectorStartAlpha + alpha - inspectorStartY
            progress = MathUtils.min(1f, MathUtils.max(0f, progress))
            inspectorFolderController.setProgressValue(progress)
        }
    }
    
    /**
     * Begins a scroll: it stores startY, decides whether the inspector folder animates along with
     * it and turns off interaction on the panels until applyScrollProgress.
     */
    fun setInspectorState(startY: Float, enabled: Boolean) {
        val stage = requireStage()
        inspectorStartY = startY
        val isPortrait = stage.isPortrait
        // False only on a tablet held in landscape orientation.
        val isScrollingEnabled = !(BuildFlags.isTablet() && !isPortrait)
        val inspectorFolder = checkNotNull(inspectorFolderController.getSettings())
        // The folder animates only when its open state differs from enabled, and the inspector is
        // either expanded or enabled in the options.
        inspectorAnimating = isScrollingEnabled &&
            (inspectorFolderController.isExpanded() || UiOptions.Hud.inspector.isVisible) &&
            inspectorFolder.isOpen != enabled
        if (inspectorAnimating) {
            if (!enabled) {
                inspectorFolderController.getFolder().setEnabled(false)
            }
            // Starts from fully open or fully closed, unless the folder is expanded, in which case
            // its current progress is the start.
            inspectorStartAlpha = if (inspectorFolder.isOpen) 1f else 0f
            if (inspectorFolderController.isExpanded()) {
                inspectorStartAlpha = inspectorFolderController.getProgress()
            }
            inspectorFolderController.setAnimating(true)
            inspectorFolderController.setFolded(enabled)
        }
        forecastPanelController.getView().isInteractive = false
        timeBarController.view.isInteractive = false
        // Outside phones and window state 2, the actions container stays visible throughout the
        // scroll.
        if (!BuildFlags.isPhone() && landscapeModel.state != 2) {
            actionsContainer.isInteractive = false
            actionsContainer.setVisible(true)
        }
        infoPanel.isInteractive = false
    }
    
    /**
     * Listeners are removed only after initHud, since before it the lateinit fields are unset; the
     * overlay is removed in either case.
     */
    override fun doBeforeChildrenDispose() {
        if (initialized) {
            background.dispose()
            landscapeNest.controller.onMotionEnd.remove(::onDoubleTouch)
            landscapeNest.controller.onSwipeUp.remove(::onSwipeUp)
            landscapeNest.controller.onInertiaStart.remove(::onSwipeDown)
            uiSchemeController.stopListening()
            eventBox.dispose()

            leftContainer.onSizeChange.remove(stageListener)
            bottomContainer.onSizeChange.remove(stageListener)
            nanoMonitor.dispose()
            debugPanelController.detach()
            refreshSwitchController.dispose()
            landscapeController.detach()
            currentLandscape?.viewsChanged?.remove(landscapeListener)
            currentLandscape = null

            landscapeNest.changeDispatcher.remove(landscapeEventHandler)

            landscapeModel.windowModeEvent.remove(::onWindowModeChange)
            landscapeModel.surfaceSizeEvent.remove(::onSafeInsetsChange)
        }
        // The overlay hangs on the stage, so disposing this container would not remove it.
        overlay?.let { it.parent?.removeChild(it) }
        overlay = null
    }

    fun isRegularMode(): Boolean = landscapeModel.windowMode == AppWindow.WindowMode.REGULAR

    fun isOverlayVisible(): Boolean = overlayVisible

    /**
     * Adds the ticker as a child, lays out again and validates right away.
     */
    fun setGame(game: ViewTicker) {
        addChild(game)
        this.game = game
        relayout()
        validate()
    }

    fun removeGame() {
        // Throws IllegalStateException when no game is set.
        removeChild(game ?: throw IllegalStateException("Required value was null."))
        relayout()
    }

    fun hasPendingMessages(): Boolean = pendingMessages != 0

    /**
     * Sizes a heart animation from contentTop down to the horizon, or down to the full height when
     * the horizon is not below contentTop. The point (0, horizonHeight) in landscape content
     * coordinates is mapped through global space into this container's coordinates.
     */
    fun createHeartIndicator(): HeartIndicator {
        val width = width
        var height = height
        var top = contentTop
        val landscapeView = landscape.model
        val childMatrix = landscapeView.rootTree.contentDob
        val hor = Vector2()
        // Index 1 holds the y component.
        hor.values[1] = landscapeView.horizonHeight.toFloat()
        childMatrix.localToGlobal(hor, hor)
        this.globalToLocal(hor, hor)
        val poleY = hor.values[1]
        // A NaN horizon, or one at or above contentTop, keeps the full height.
        if (!poleY.isNaN() && contentTop < poleY) {
            height = poleY - top
        }
        val stage = checkNotNull(stage)
        val e = stage.hitTester.scale
        // Enforces a height of at least 200 × scale, growing equally up and down: at scale 2 a
        // height of 300 becomes 400 and top moves up by 50.
        val minHeight = 200 * e
        if (height < minHeight) {
            top -= (minHeight - height) / 2
            height = minHeight
        }

        val indicator = HeartIndicator(landscapeController.context)
        indicator.symbolName = "Heart"
        indicator.x = 0f
        indicator.y = top
        indicator.width = width
        indicator.height = height
        val texture = LandscapeStage.getInstance().uiAtlas
        val heart = texture.createSprite(indicator.symbolName)
        // Scaled so the heart sprite is 20 × scale pixels wide, and allowed to grow to twice that.
        indicator.setScaleWidth(20 * e / heart.width)
        indicator.setMaxScaleWidth(indicator.getScaleWidth() * 2f)
        // Peaks at 0.15 alpha without precipitation and 0.45 with it.
        indicator.setPeakAlpha(if (!landscapeSettings.weather.sky.precipitation.isPrecipitation()) 0.15f else 0.45f)
        indicator.setDuration(6000)
        indicator.setPivot(7)
        return indicator
    }

    protected fun isInitialized(): Boolean = initialized

    /**
     * The count rises before the banner starts, and the one-shot finished listener lowers it
     * again, so updateEvent brackets the banner's life.
     */
    fun showMessage(text: String) {
        val banner = createMessageBanner(text)
        banner.getFinishedEvent().addOnce(object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                setPendingMessages(pendingMessages - 1)
            }
        })
        setPendingMessages(pendingMessages + 1)
        banner.start()
    }
    
    /**
     * Maps the manifest's conflict level from landscape units to this container's y, or leaves -1
     * as it is. With height 1000, content scale 0.5, height2 800, level 100 and stageScale 2: 1000
     * + 0.5 × (−800 + 200) = 700. It does nothing while the height is NaN.
     */
    open fun updateHudConflictLevel() {
        if (height.isNaN()) return
        // Throws IllegalStateException when the landscape has no info loaded.
        val defaultView = checkNotNull(landscape.landscapeInfoOrNull).manifest.defaultView
        var hudConflictLevel = defaultView.hudConflictLevel
        if (hudConflictLevel != -1) {
            val landscapeView = landscape.model
            val childMatrix = landscapeView.rootTree.contentDob
            // toInt truncates toward zero.
            hudConflictLevel = (height + childMatrix.getScale() * (-landscapeView.height2 + hudConflictLevel * landscapeView.stageScale)).toInt()
        }
        hudReadConflict.setLevel(hudConflictLevel)
    }

    /**
     * A second call fails the check with IllegalStateException. Sizes come first because the
     * layouts made below read them, and createChildren runs only after the containers, the limits
     * and the test button exist.
     */
    open fun initHud(preloadTask: PreloadTask) {
        check(!initialized)
        initialized = true

        val hitTester = requireStage().hitTester
        val uiMetrics = hitTester.scale
        baseSize = kotlin.math.floor(4 * uiMetrics)
        if (!BuildFlags.isTablet()) {
            baseSize = kotlin.math.floor(8 * uiMetrics)
        }
        hudSize = baseSize

        hud = Hud(this)
        hud.setName("hud")
        landscapeNest = LandscapeNest(preloadTask.landscapeContext)
        Log.i("After LandscapeNest created, landscapeNest=$landscapeNest")
        landscapeNest.setLandscape(preloadTask.landscape)

        // From now on, landscape changes in the nest go through landscapeEventHandler.
        landscapeNest.changeDispatcher.add(landscapeEventHandler)
        val initialLandscape = landscapeNest.landscape
        // currentLandscape is set to this landscape further down, so the change handler can later
        // detach this listener from it.
        initialLandscape.viewsChanged.add(landscapeListener)

        uiSchemeController = UiSchemeController(hitTester, landscapeNest).apply {
            startListening()
        }
        // Must exist before the test button takes it as its limit and before any
        // updateHudConflictLevel call.
        hudReadConflict = ScrollLimits()

        landscapeController = LandscapeWindowView(view, landscapeNest, preloadTask.landscapeContext)
        landscapeController.attach(preloadTask.landscape)
        currentLandscape = initialLandscape

        // Added before the hud, so the hud comes later in child order, above the landscape.
        addChild(landscapeNest)
        refreshSwitchController = PullRefreshController(this)

        landscapeNest.controller.onMotionEnd.add(::onDoubleTouch)
        landscapeNest.controller.onSwipeUp.add(::onSwipeUp)
        landscapeNest.controller.onInertiaStart.add(::onSwipeDown)

        addChild(hud)
        copyrightBar = CopyrightBar(this)
        eventBox = BadgeContainer(view)

        leftContainer = FlowContainer(VerticalLayout().apply {
            setGap(baseSize)
        }).apply {
            setName("leftContainer")
            setFillWidth(true)
            onSizeChange.add(stageListener)
        }

        bottomContainer = FlowContainer(HorizontalLayout().apply {
            setSpacing(hudSize)
        }).apply {
            setName("bottomContainer")
            setFillWidth(true)
            onSizeChange.add(stageListener)
        }

        nanoMonitor = NanoMonitor()

        landscapeModel.windowModeEvent.add(::onWindowModeChange)
        landscapeModel.surfaceSizeEvent.add(::onSafeInsetsChange)

        // A round button with the "egg" sprite at 0.4 scale, stopped at the read-conflict level; a
        // click flushes the native UI on the UI thread.
        testButton = PressButton().apply {
            setLimits(hudReadConflict)
            setTypeName("round-button")
            setNewSkin(LandscapeStage.getInstance().uiAtlas.createSprite("egg").apply { setScale(0.4f) })
            clicked.add {
                Platform.get().runOnUi {
                    landscapeModel.nativeUi.flush()
                }
            }
        }

        // Subclasses build their controls here, with all the shared containers ready.
        createChildren()

        debugPanelController = DebugPanel(view)
        debugPanelController.attach()
        threadController.tick()
    }

    /**
     * Builds, but does not start, a banner centred horizontally at contentTop, or 20% of the way
     * down to the horizon when the horizon is below: with contentTop 100 and horizon 600 it sits
     * at 200. It grows from 1.2× to 2.4× over 4000 ms.
     */
    private fun createMessageBanner(s: String): HeroAnimation {
        val hitTester = view.stage.hitTester
        val theme = hitTester.requireRootControl()
        val landscapeView = landscape.model
        val childMatrix = landscapeView.rootTree.contentDob
        val hor = Vector2(0f, landscapeView.horizonHeight.toFloat())
        childMatrix.localToGlobal(hor, hor)
        this.globalToLocal(hor, hor)
        val poleY = hor.values[1]
        val banner = HeroAnimation(theme, this)
        banner.setX2(width / 2f)
        banner.setY2(contentTop)
        if (!poleY.isNaN() && contentTop < poleY) {
            banner.setY2(contentTop + (poleY - contentTop) * 0.2f)
        }
        banner.setPivotMode(1)
        banner.setScaleStart(1.2f)
        banner.setScaleEnd(2.4f)
        banner.setDuration(4000)
        // The cast throws when the scheme has no alpha or it is not a Float.
        val alpha = hitTester.getProperty("alpha") as Float
        val color = hitTester.getProperty("color")
            ?: run {
                CrashlyticsFacade.logWarning("scheme", hitTester.properties.toString())
                error("color is null, see scheme variable")
            }
        banner.setColor(color as Int)
        banner.setAlpha2(alpha)
        val messageLabel = banner.getLabel()
        messageLabel.setText(s)
        // Wraps the text at 600 × scale.
        messageLabel.maxWidth = 600 * hitTester.scale
        val skyRenderer = landscape.model.skyRenderer
        val fadeFrom = skyRenderer.fadeTween
        // Fades the sky's tween to 0 over one second while the banner shows; the hide listener
        // fades it back to 1 over two seconds, unless the hud is disposed by then.
        fadeFrom.target = 0f
        fadeFrom.setDuration(1_000)
        fadeFrom.start()
        banner.getHideEvent().addOnce(object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                if (!isDisposed) {
                    val fadeTo = skyRenderer.fadeTween
                    fadeTo.target = 1f
                    fadeTo.setDuration(2_000)
                    fadeTo.start()
                }
            }
        })
        return banner
    }
    
    /**
     * The base version only recomputes the conflict level; subclasses place their controls here.
     */
    open fun onResize() {
        updateHudConflictLevel()
    }

    protected abstract fun createChildren()

    companion object

    /**
     * Dispatched after each layout pass of the screen.
     */
    val onAfterLayout = Signal()

    /**
     * The screens place their controls themselves, in [onResize].
     */
    override fun doLayout() {
        // Dispatched after onResize, so listeners see the controls already placed.
        onResize()
        onAfterLayout.dispatch(null)
    }

    /**
     * The info flow starts at the content top.
     */
    val flowTop: Float
        get() = contentTop

    /**
     * Lays the hud out again after an option it shows has changed.
     */
    fun updateHudState() {
        relayout()
    }

    /**
     * Lays the screen out again after a control's content changed.
     */
    fun updateLayout() {
        // Invalidates rather than laying out at once.
        invalidateLayout()
    }

    /*
     * Getter calls for the properties above, as the callers write them.
     */

    @JvmName("readView")
    fun getView(): LandscapeGlView = view

    @JvmName("readLandscape")
    fun getLandscape(): Landscape = landscape

    @JvmName("readLandscapeSettings")
    fun getLandscapeSettings(): LandscapeContext = landscapeSettings

    @JvmName("readLandscapeController")
    fun getLandscapeController(): LandscapeController = landscapeController

    @JvmName("readLandscapeModel")
    fun getLandscapeModel(): AppWindow = landscapeModel

    @JvmName("readThreadController")
    fun getThreadController(): ThreadController = threadController

    @JvmName("readBottomBar")
    fun getBottomBar(): Rectangle = bottomBar

    /**
     * The hud's gestures over the landscape.
     */
    val controls = Controls()

    @JvmName("readControls")
    fun getControls(): Controls = controls

    inner class Controls {
        /** Dragging across the landscape moves the time. */
        val timeSwipe = TimeSwipe()

        /**
         * The time bar is the time bar controller's view.
         */
        fun getTimeBar(): TimeBar = timeBarController.view
    }

    inner class TimeSwipe {
        /** Stops the time still running on from a swipe. */
        fun cancel() {
            // Stops the nest controller's inertia, so the time no longer coasts after the finger
            // lifts.
            landscapeNest.controller.stopInertia()
        }
    }

    /**
     * The header's up button, that leaves a page of the landscape editor.
     */
    val upButton: PressButton
        get() = header.transparentButton

    /**
     * The landscape editor's next button.
     */
    val nextButton: PressButton
        get() = landscapeModel.editLandscapeController.nextButton

    /**
     * Brings the landscape back to its default framing.
     */
    fun reset() {
        // A null transform is what this call passes to bring back the default framing.
        landscapeNest.landscape.model.setTransform(null)
    }
    /** Hands the landscape that the user picks on the screen, and whether it was a random pick, to [handler]. */
    fun setOnLandscapeSelected(handler: (String, Boolean) -> Unit) {
        (landscapeController as LandscapeWindowView).setHandler(handler)
    }

    /** Told when the user clicks the alarm on the screen. */
    val onAlarmClick = Callbacks()

    /** The view of the landscape shown now. */
    val landscapeView: LandscapeView
        get() = landscape.model
    /** The panel of the landscape's winning screen, on the tablet beside the time indicator. */
    val winScreenPanel: WinScreenPanel by lazy { WinScreenPanel(this) }

    /** The controller of the landscape nest, that the screens lay out. */
    val nestController: LandscapeController
        get() = landscapeController

    /**
     * Another name for landscapeController, as nestController is.
     */
    val landscapeHost: LandscapeController
        get() = landscapeController

    /** Layers shown over the whole landscape, laid out with the nest. */
    var fullScreenLayer: FlowGroup? = null

    /** A debug band over the bottom of the landscape. */
    val colorOverlay = ColorOverlay()

    /**
     * Takes whole-pixel sizes and sets them as floats.
     */
    class ColorOverlay : Rectangle() {
        fun resize(w: Int, h: Int) {
            setSize(w.toFloat(), h.toFloat())
        }
    }

    /** The panel that opens at the screen's side, between these widths. */
    val sidePanelController = SidePanelController()

    /**
     * Only stores the widths it is given.
     */
    class SidePanelController {
        private var minWidth = 0f
        private var preferredWidth = 0

        fun setMinWidth(value: Float) {
            minWidth = value
        }

        fun setPreferredWidth(value: Int) {
            preferredWidth = value
        }
    }

    /** What the tablet shows at the top centre, between the time indicator and the inspector. */
    val topCenterController = TopCenterController()

    class TopCenterController {
        val view = FlowContainer(HorizontalLayout())

        /** Centres the view on [x], its top at [y]. */
        fun setPosition(x: Float, y: Float) {
            // Validates first, so the width used for centring matches the current content: x = 500
            // with width 200 puts the view at 400.
            view.validate()
            view.x = x - view.width / 2
            view.y = y
        }
    }

    /** The message under the tablet's info view, while there is one. */
    val messagePanelController = MessagePanelController()

    class MessagePanelController {
        var panel: BaseController? = null
    }

    /** The landscape under the hud and its touches. */
    val sceneView = SceneView()

    /**
     * Its touch tracker is the nest's controller, the same one that carries the swipe signals
     * wired in initHud.
     */
    inner class SceneView {
        val touchTracker: TouchScrollController
            get() = landscapeNest.controller
    }
    /**
     * The container that messages over the screen go in: the screen itself, above the landscape.
     */
    fun getOverlay(): DisplayContainer = this

    /** The window's navigation, for the TV's buttons. */
    val screenModel = ScreenModel()

    /**
     * Each screen model keeps one navigator and one location holder for its whole life.
     */
    inner class ScreenModel {
        private val navigator = Navigator()
        private val locations = Locations()

        fun getNavigator(): Navigator = navigator

        fun getLocationManager(): Locations = locations
    }

    inner class Navigator {
        /**
         * The TV's "Set as Home": asks whether the location [id] becomes home.
         */
        fun selectLocation(id: String) {
            (landscapeModel.nativeUi as WizardHandlerBase).askHomeLocation(id)
        }

        /** Shows the badges, the egg hunt's among them. */
        fun showEgg() {
            // Starts the badge container built in initHud.
            eventBox.start()
        }
    }

    inner class Locations {
        /** The location the screen shows. */
        fun getLocation(): Location = view.locationHolder.location
    }

    /** The TV's column at the screen's side, under the live area. */
    val sideBarController = SideBarController()

    class SideBarController {
        private val view = FlowContainer(VerticalLayout())

        fun getView(): FlowContainer = view

        // Moves the column so its top is at the given y.
        fun setTop(value: Float) {
            view.y = value
        }
    }

    /** The panel that holds the hud's controls at the bottom. */
    fun controlsPanel(): FlowGroup = bottomPanel

    /** Room kept free at the bottom of the screen, under the hud's content. */
    var contentInset = 0
        private set

    /**
     * Invalidates on every call, even when the value is unchanged.
     */
    fun setContentInset(value: Int) {
        contentInset = value
        invalidateLayout()
    }

    /** The landscape's loading panel in the hud: its progress, error and retry. */
    val landscapeHudController = LandscapeHudController()

    inner class LandscapeHudController {
        private var panel: app.ui.skin.LandscapePanel? = null

        /** The panel, made and added to the hud on the first call. */
        fun getPanel(): app.ui.skin.LandscapePanel? {
            // Creates the panel once, adds it to the hud and returns the same one on every later
            // call, so the result is never null; the hud must already exist, so this call has to
            // come after initHud.
            return panel ?: object : app.ui.skin.LandscapePanel(landscapeNest) {
                override fun getTypeName() = "AppLandscapePanel"
            }.also {
                panel = it
                hud.addChild(it)
            }
        }
    }

    /** The window, which holds the sound manager. */
    fun audio(): AppWindow = view.window
}
