/*
 * Hosts a landscape HUD on the stage of a renderer that each subclass supplies through
 * createRenderer(). startPreload must run first: it picks the HUD for the build type, puts it on
 * the stage, lets the subclass preload, lays the HUD out to the stage size, and then follows stage
 * resizes. dispose calls the subclass hook and drops the resize listener, but only if startPreload
 * ran. Many getters return the same window, stage, renderer or HUD under different names. Weather
 * loading reads the location held by locationHolder and must run on the platform thread.
 */
package app.ui.scheme

import app.tablet.AppPhoneScreen
import app.tablet.AppTabletScreenController
import app.tablet.LandscapeHud
import app.tablet.TabletScreenController
import window.AppWindow
import window.LocationSession
import appwindow.NativeUi
import window.PreloadTask
import build.BuildFlags
import landscape2.LandscapeStage
import core.DebugFlags
import core.Log
import core.Platform
import guide.SwipeController
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.thread.ThreadController
import waitscreen.WaitScreenController
import yo.lib.mp.model.location.weather.LocationWeather

abstract class LandscapeGlView(val win: AppWindow, private val clientItem: String) {
    /**
     * Set only by startPreload; dispose checks it so it removes stageListener only after that
     * listener was added.
     */
    private var initialized = false
    /**
     * Assigned in startPreload, so every getter that returns the HUD throws
     * UninitializedPropertyAccessException until then.
     */
    lateinit var screen: LandscapeHud
    lateinit var waitScreenController: WaitScreenController
    /**
     * Stays null outside test mode; once set, it stops later loadWeather calls from starting a
     * second refresh loop.
     */
    private var weatherRefreshTask: Runnable? = null
    private val eventDispatcher = MotionSignal<Any?>()
    val locationHolder = LocationSession(this.clientItem)

    /**
     * Read again through createRenderer() on every access, with its stage cast to LandscapeStage;
     * a stage of another type throws ClassCastException.
     */
    val stage: LandscapeStage
        get() = (createRenderer().stage as LandscapeStage)

    private fun layoutScreen() {
        val stageWidth = this.stage.width
        val stageHeight = this.stage.height
        // The squareScreen debug flag sizes the HUD as a square of the stage width, e.g. a
        // 1280x720 stage gives a 1280x1280 HUD.
        val screenHeight = if (DebugFlags.squareScreen) stageWidth else stageHeight
        Log.i("YoGlView.layout(), stageWidth=$stageWidth, stageHeight=$stageHeight")

        this.screen.setSize(stageWidth, screenHeight)
        this.screen.validate()
    }

    fun startPreload(preloadTask: PreloadTask) {
        this.initialized = true
        // TV builds are checked before phone builds, so a TV build gets AppTabletScreenController
        // even if it also counts as a phone.
        this.screen = if (BuildFlags.isTv())
            AppTabletScreenController(this)
        else (if (BuildFlags.isPhone())
            AppPhoneScreen(this)
        else
            TabletScreenController(this))

        // Index 0 puts the HUD below any children already on the stage.
        stage.addChildAt(this.screen, 0)
        this.screen.initHud(preloadTask)
        // The subclass preloads after the HUD is built and initialised, so it can use screen; the
        // first layout and the resize listener follow it.
        this.onPreload(preloadTask)
        this.layoutScreen()
        this.stage.onResize.add(stageListener)
    }

    fun dispose() {
        // Runs even if startPreload never ran, so subclasses must not rely on screen here.
        this.onDispose()
        if (this.initialized) {
            this.stage.onResize.remove(stageListener)
        }
    }

    /**
     * Empty hook that onEventDispatched calls before the dispatcher's listeners.
     */
    protected fun onScreenEvent(e: RsEvent) {
    }

    fun getWindowModel(): NativeUi {
        return this.win.getNativeUi()
    }

    fun getEventDispatcher(): MotionSignal<Any?> {
        return this.eventDispatcher
    }

    fun getDisplayMode(): Int {
        return this.win.getState()
    }

    @JvmName("requireWindow")
    fun getWindow(): AppWindow = win

    fun getHudScreen(): LandscapeHud = screen

    /** The window's display state, as [getDisplayMode]. */
    val stageMode: Int
        get() = win.state

    /**
     * The renderer drawing the view, whose surface [MpPixiRenderer.runWhenReady] waits for.
     */
    val surface: MpPixiRenderer
        get() = createRenderer()

    /**
     * The renderer's thread controller; isDisposing reports its disposed flag, and the weather
     * refresh loop posts to it.
     */
    fun getTaskQueue(): ThreadController {
        return this.createRenderer().threadController
    }

    fun isDisposing(): Boolean {
        return this.getTaskQueue().isDisposed
    }

    fun getStageAccess(): LandscapeStage {
        return this.stage
    }

    @JvmName("requireScreen")
    fun getScreen(): LandscapeHud = screen

    /** The HUD over the landscape; it holds the landscape nest. */
    val landscapeHud: LandscapeHud
        get() = screen

    val landscapeHost: LandscapeHud
        get() = screen

    val window: AppWindow
        get() = win

    @JvmName("requireStage")
    fun getStage(): LandscapeStage = stage

    val uiContainer: LandscapeStage
        get() = stage

    val renderer: MpPixiRenderer
        get() = createRenderer()

    /** The window's platform side, which opens the dialogs and screens over the landscape. */
    val uiController: NativeUi
        get() = win.getNativeUi()

    fun getHost(): NativeUi = win.getNativeUi()

    val menuController = SwipeController(win)

    /** Insets of the system bars over the surface, in pixels. */
    val safeInsets = SafeInsets()

    protected abstract fun onPreload(preloadTask: PreloadTask)

    protected abstract fun onDispose()

    abstract fun createRenderer(): MpPixiRenderer

    /**
     * The hook sees each event before the eventDispatcher listeners receive it.
     */
    protected fun onEventDispatched(e: RsEvent) {
        this.onScreenEvent(e)
        this.eventDispatcher.dispatch(e)
    }

    fun loadWeather() {
        // Must be called on the platform thread; a location without mainId has not loaded yet and
        // makes this call throw.
        Platform.getInstance().assertThread()
        val location = this.locationHolder.location
        if (location.mainId == null) {
            throw RuntimeException("Location is not initialized yet, App.isDisposing=${this.isDisposing()}")
        }
        val weather = location.weather
        weather.loadWeather(true, 0, true)
        if (AppWindow.testMode) {
            // In test mode only the first call starts the loop; run() reloads at once and then
            // keeps reposting itself.
            if (this.weatherRefreshTask == null) {
                this.weatherRefreshTask = WeatherLoadRunnable(weather, this)
                this.weatherRefreshTask!!.run()
            }
        }
    }

    /**
     * The same instance is added in startPreload and removed in dispose, so the removal matches
     * the addition.
     */
    private val stageListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            layoutScreen()
        }
    }

    /**
     * Both values start at zero until something outside this class sets them.
     */
    class SafeInsets {
        var top = 0f
        var bottom = 0
    }

    class WeatherLoadRunnable(private val weather: LocationWeather, private val owner: LandscapeGlView) : Runnable {

        // Reloads the current weather and schedules itself again every 5 seconds
        override fun run() {
            this.weather.current.loadWeatherTask(true, 0, true)
            // The queue is looked up again through the owner on each pass, so it uses whatever
            // renderer createRenderer() returns at that time.
            this.owner.getTaskQueue().postDelayed({ this.run() }, 5000)
        }
    }

    /** The location and moment the view shows. */
    fun getModel(): LocationSession = locationHolder

    /** The window's display state, as [getDisplayMode]. */
    val renderState: Int
        get() = win.state

    /**
     * The location's weather is loading.
     */
    fun isWeatherUpdating(): Boolean = locationHolder.location.weather.weatherTask != null

    /** The hud's part in the window's events. */
    val hudEvents = HudEvents()

    /**
     * An inner class that reads screen on each call, so its methods need startPreload to have run.
     */
    inner class HudEvents {
        /** Lays the hud out again after one of its controls changed. */
        fun refresh() {
            screen.invalidateLayout()
        }

        /** A double touch returns the landscape to live time only while the hud is in its regular mode. */
        fun isConsumed(): Boolean = !screen.isRegularMode()
    }
}
