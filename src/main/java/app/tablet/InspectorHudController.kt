/*
 * Drives the open/close transition of the inspector panel and moves neighbouring HUD elements in
 * step with it. A toggle request or startAnimation calls layoutPanels, which records start and end
 * positions for up to five PositionTransition fields. Each GuideTimer tick then advances
 * progressStart by elapsed milliseconds times animationSpeed, eases it through the interpolator
 * and passes the result to setOpenFraction. When progress reaches 0 or 1 the ticker stops,
 * finishLayout snaps the panel open or closed around 0.5, and a pending visibility change is
 * written to UiOptions on the main thread. Listeners are attached when the panel is first added to
 * the stage and detached in dispose.
 */
package app.tablet

import analytics.Analytics
import device.DeviceInfo
import i18n.Localizer
import core.Inspector
import inspect.InspectorPanel
import core.Platform
import rs.lib.mp.event.ObjectEventListener
import app.time.GuideTimer
import time.TimeUtils
import transition.PositionTransition
import animation.Interpolator2
import util.NameHashes as Strings
import app.ui.skin.TemperatureIndicator
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.UiOptions

/** Controls the inspector HUD panel. */

class InspectorHudController(

    /** Owning HUD screen. */
    private val screen: LandscapeHud,
    /** Inspector shown in the panel. */
    private val inspector: Inspector,
    /** Temperature indicator shown together with the inspector. */
    private val temperatureIndicator: TemperatureIndicator
) {
    /**
     * Panel whose open state and fraction this controller drives; dispose also disposes it.
     */
    private var panel = InspectorPanel(inspector, temperatureIndicator)

    /** True if inspector HUD layout is being configured. */
    private var layoutBuilt = false
    /**
     * Set through setHudCompact; when true, layoutPanels leaves the weather pill height and
     * calendar height out of the collapsed start offsets, while the expanded end offsets still
     * include them.
     */
    private var hudCompact = false
    /**
     * Direction of the last requested layout or animation; a toggle while a layout is built
     * reverses it.
     */
    private var openRequested = false

    /** Inspector open / close fraction. */
    private var openFraction = 0f
    /**
     * Set by a toggle request so that the end of the animation writes the resulting open state
     * into the inspector visibility option once.
     */
    private var pendingShow = false

    /** Inspector panel animations. */
    private var leftLayout: PositionTransition? = null
    /**
     * topLayout moves the time indicator, centerLayout the calendar, weatherLayout the weather
     * pill and rightLayout the position label, while leftLayout moves the left bar view; all stay
     * null off tablets, and setOpenFraction skips null ones.
     */
    private var topLayout: PositionTransition? = null
    private var centerLayout: PositionTransition? = null
    private var weatherLayout: PositionTransition? = null
    private var rightLayout: PositionTransition? = null

    /** True if animating inspector HUD panel. */
    private var animating: Boolean = false
    /** Progress of open / close animation: 0: closed, 1: open. */
    private var progressStart = 0f
    /** Progress change per millisecond, negative value means closing. */
    private var animationSpeed = 0.004f
    /** Last animation time frame, in milliseconds. */
    private var lastFrameTime = 0L

    /**
     * Guards onAddedToStage against running twice.
     */
    private var added = false

    /**
     * Moment model of the screen's location holder; its changes refresh the weather tab.
     */
    private val momentModel = screen.view.locationHolder.momentModel

    /** Interpolation algorithm for UI animation. */
    private val interpolator = Interpolator2()

    /**
     * Timer driving the animation; tickHandler is attached in startAnimation and removed in
     * stopTicker.
     */
    private val ticker = GuideTimer(1)

    init {
        // Listener setup waits until the panel is added to the stage, and onAddedToStage
        // unsubscribes itself after it runs.
        panel.onAddedToStage.subscribe(::onAddedToStage)
    }

    /**
     * Instead of running in the listener, the visibility update is posted to the screen's thread
     * controller and followed by invalidate; recenter false leaves openFraction as it is.
     */
    private val threadedUpdateHandler = ObjectEventListener<Any?> {
        screen.threadController.post {
            updateVisibility(
                recenter = false,
            )
            screen.invalidate()
        }
    }

    private val weatherUpdateHandler = ObjectEventListener<Any?> { updateWeather() }

    /**
     * A stage resize re-evaluates visibility, which on tablets depends on landscape orientation.
     */
    private val stageHandler = ObjectEventListener<Any?> { updateVisibility(false) }

    private val panelHandler =
        ObjectEventListener<Any?> { panel.updateContent() }

    /**
     * Ignored while a layout is built but no animation runs. If the HUD itself is hidden, the
     * request shows the HUD instead of toggling. Otherwise mid-animation it reverses
     * openRequested, and when idle it inverts the panel's current open state; pendingShow makes
     * the end of the animation store the result.
     */
    private val hudToggleHandler = ObjectEventListener<Any?> {
        if (layoutBuilt && !animating) return@ObjectEventListener

        if (!UiOptions.hud.isVisible) {
            screen.getHudController().show()
            return@ObjectEventListener
        }
        val toggled = !panel.isOpen()
        val open = if (layoutBuilt) !openRequested else toggled
        pendingShow = true
        startAnimation(open)
    }

    /**
     * A page change only sets a flag in UiOptions, and the write is posted to the main thread.
     */
    private val pageChangedHandler: ObjectEventListener<Any?> = PageChangedHandler()

    /**
     * Progress advances by real elapsed time, so frame rate does not change duration: at 0.004 per
     * millisecond a full 0 to 1 run takes 250 ms, and a 16 ms frame adds 0.064.
     */
    private val tickHandler = ObjectEventListener<Any?> {
        val time = Platform.currentTimeMillis()
        val dt = time - lastFrameTime
        lastFrameTime = time
        progressStart += dt * animationSpeed
        var finished = false
        if (animationSpeed > 0f) {
            // open animation
            if (progressStart > 1) {
                // Overshoot is clamped so the last frame sets the exact end fraction before
                // finishAnimation runs.
                progressStart = 1f
                finished = true
            }
        } else {
            // close animation
            if (progressStart < 0) {
                progressStart = 0f
                finished = true
            }
        }

        // interpolate
        val t = interpolator.getInterpolation(progressStart)
        // The eased value, not the linear progress, becomes openFraction; startAnimation reuses it
        // as linear progress when it resumes an already built layout.
        setOpenFraction(t)

        if (finished) {
            finishAnimation()
        }
    }

    /**
     * A nested, non-inner class, so it holds no reference to the controller.
     */
    class PageChangedHandler : ObjectEventListener<Any?> {
        private fun markPageChanged() {
            UiOptions.Hud.inspector.isPageChanged = true
        }

        override fun onEvent(o: Any?) {
            Platform.getMainThreadController().post(::markPageChanged)
        }
    }

    private fun onAddedToStage() {
        // Throws IllegalStateException on a second call.
        check(!added) { "Added twice" }

        // Removal works with a fresh function reference because bound references to the same
        // function on the same receiver compare equal.
        panel.onAddedToStage.removeCallback(::onAddedToStage)
        added = true

        panel.setParentContainer(screen.getPanelContainer())
        // With recenter true the panel's open state and openFraction are set straight to 1 or 0 to
        // match the options, without animating.
        updateVisibility(true)
        panel.onToggleRequest.add(hudToggleHandler)
        YoModel.options.onChange.add(threadedUpdateHandler)
        screen.requireStage().onResize.add(stageHandler)
        momentModel.onChange.add(weatherUpdateHandler)
        inspector.onPageChange.add(pageChangedHandler)
        inspector.getContentView().onChange.add(panelHandler)
        // Weather state is applied once here, because weatherUpdateHandler only reacts to later
        // moment changes.
        updateWeather()
        // Two analytics events record, once per controller, whether the panel is open and whether
        // a page change was ever flagged.
        val openParams = HashMap<String, Any>()
        openParams["open"] = Strings.fromBoolean(panel.isOpen())
        Analytics.logEvent("inspector_open", openParams)
        val swipeParams = HashMap<String, Any>()
        swipeParams["swiped"] = Strings.fromBoolean(UiOptions.Hud.inspector.isPageChanged)
        Analytics.logEvent("inspector_swiped", swipeParams)
    }

    /**
     * Leaves layout mode and commits the nearer end state: an openFraction of 0.6 opens the panel,
     * while 0.5 or less closes it.
     */
    private fun finishLayout() {
        layoutBuilt = false
        val open = openFraction > 0.5f
        panel.setOpen(open)
        panel.finishTransition()
    }

    /**
     * The ticker stops first, then the panel state is committed, and the pending visibility is
     * taken from the final openFraction.
     */
    private fun finishAnimation() {
        stopTicker()
        finishLayout()
        showPendingInspector()
    }

    /**
     * Does nothing when no animation runs, so repeated calls have no effect.
     */
    private fun stopTicker() {
        if (!animating) return

        ticker.stop()
        ticker.onTick.remove(tickHandler)
        animating = false
    }

    /**
     * Removes the listeners added in onAddedToStage; the content view listener is removed only
     * when isContentCreated returns true.
     */
    fun dispose() {
        val currentPanel = panel
        if (animating) {
            this.stopTicker()
        }
        momentModel.onChange.remove(weatherUpdateHandler)
        YoModel.options.onChange.remove(threadedUpdateHandler)
        screen.requireStage().onResize.remove(stageHandler)
        currentPanel.onToggleRequest.remove(hudToggleHandler)
        if (inspector.isContentCreated()) {
            inspector.getContentView().onChange.remove(panelHandler)
        }
        inspector.onPageChange.remove(pageChangedHandler)
        currentPanel.dispose()
    }

    /**
     * The open state is captured before posting, so later fraction changes do not alter the value
     * written on the main thread.
     */
    private fun showPendingInspector() {
        if (pendingShow) {
            pendingShow = false
            val open = openFraction > 0.5f
            Platform.getMainThreadController().post {
                UiOptions.Hud.inspector.isVisible = open
            }
        }
    }

    fun setHudCompact(isHudCompact: Boolean) {
        hudCompact = isHudCompact
    }

    /**
     * Surrounding elements move over a compressed range: t = (fraction - 0.2) * 2 clamped to [0,
     * 1], so they stay still until 0.2 and arrive at 0.7; a fraction of 0.45 gives t = 0.5.
     */
    fun setOpenFraction(openFraction: Float) {
        this.openFraction = openFraction
        panel.setOpenFraction(openFraction)
        val t = Math.min(1.0, Math.max(0.0, (openFraction - 0.2) * 2)).toFloat()
        if (leftLayout != null) {
            leftLayout!!.setProgress(t)
        }
        if (topLayout != null) {
            topLayout!!.setProgress(t)
        }
        if (centerLayout != null) {
            centerLayout!!.setProgress(t)
        }
        if (weatherLayout != null) {
            weatherLayout!!.setProgress(t)
        }
        if (rightLayout != null) {
            rightLayout!!.setProgress(t)
        }
    }

    /**
     * While a layout is built, this only halts a running animation and leaves layoutBuilt set with
     * the fraction where it stopped; otherwise it builds transitions for the given direction
     * without animating.
     */
    fun requestLayout(open: Boolean) {
        if (layoutBuilt) {
            if (animating) {
                this.stopTicker()
            }
            return
        }
        this.layoutPanels(open)
    }

    fun getInspector() = inspector
    fun getOpenFraction() = openFraction
    fun getTemperatureIndicator() = temperatureIndicator
    fun getPanel() = panel
    fun isLayoutBuilt() = layoutBuilt
    fun isAnimating() = animating

    /**
     * Commits the current fraction as open or closed and leaves layout mode without touching a
     * running ticker.
     */
    fun applyState() {
        finishLayout()
    }

    fun onWeatherChanged() {
        updateWeather()
    }

    /**
     * The panel should show only if both the HUD and inspector options are visible, and on tablets
     * only in landscape. If the panel already matches, nothing happens; on non-tablets without
     * recenter, only screen.updateLayout runs.
     */
    private fun updateVisibility(recenter: Boolean) {
        val hudVisibility = UiOptions.hud.isVisible
        val inspectorVisibility = UiOptions.Hud.inspector.isVisible

        val stage = screen.requireStage()
        val isLandscape = stage.isLandscape()

        var show = hudVisibility && inspectorVisibility
        if (DeviceInfo.isTablet()) show = show && isLandscape
        if (panel.isOpen() == show) return

        if (recenter || DeviceInfo.isTablet()) {
            panel.setOpen(show)
            if (recenter) {
                setOpenFraction(if (show) 1f else 0f)
            }
        }
        screen.updateLayout()
    }

    private fun updateWeather() {
        // Without a weather tab there is nothing to update.
        val weatherTab = inspector.getWeatherTab() ?: return
        // The forecast counts as available when the moment's timestamp compares at or after the
        // local start of the long-term range; a null range means no forecast.
        val range = momentModel.location.weather.forecast.getLongTermGmtRange()
        var hasForecast = false
        if (range != null) {
            val start = TimeUtils.gmtToLocal(range.start, momentModel.moment.getTimeZone())
            hasForecast = TimeUtils.compare(momentModel.moment.getTimestamp(), start, true) >= 0
        }
        // View mode 2 always shows and enables the forecast; the chart is visible only in view
        // mode 0.
        val forecastView = screen.getViewMode() == 2 || hasForecast
        val graphView = screen.getViewMode() == 0
        weatherTab.setForecastVisible(forecastView)
        weatherTab.setForecastEnabled(forecastView)
        weatherTab.setChartVisible(graphView)
    }

    /**
     * All transitions are cleared first, and on non-tablets the method returns after
     * beginTransition, so only the panel itself animates. Start positions stack elements below the
     * collapsed panel and end positions below the expanded one, each separated by margin.
     */
    private fun layoutPanels(open: Boolean) {
        layoutBuilt = true
        openRequested = open

        leftLayout = null
        topLayout = null
        centerLayout = null
        weatherLayout = null
        rightLayout = null

        panel.beginTransition(open)
        val stage = panel.requireStage()
        val controlManager = stage.getUiManager()
        val scale = controlManager.getScale()
        val margin = screen.spacing
        if (!DeviceInfo.isTablet()) return

        val saveButton = screen.getLeftBar().getView()
        val saveButtonLayout = PositionTransition(
            saveButton.getXWrapper(),
            saveButton.getYWrapper()
        )
        saveButtonLayout.setStart(
            screen.marginLeft,
            saveButton.getY().toFloat(),
        )
        // The left bar view slides left until its right edge sits 30 scaled pixels left of x = 0,
        // keeping its y.
        saveButtonLayout.setEnd(
            (-saveButton.getWidth() - 30 * scale).toFloat(),
            saveButton.getY().toFloat(),
        )
        leftLayout = saveButtonLayout

        val weatherPill = screen.getWeatherPill()
        weatherLayout = null
        // The weather pill gets a transition only when visible, moving from below the collapsed
        // panel to below the expanded one.
        if (weatherPill.isVisible()) {
            val weatherPillLayout =
                PositionTransition(
                    weatherPill.getXWrapper(),
                    weatherPill.getYWrapper(),
                )
            weatherPillLayout.setStart(
                weatherPill.getX(),
                (
                        panel.getY() +
                                panel.getCollapsedView().getHeight().toFloat()) +
                        margin,
            )
            weatherPillLayout.setEnd(
                weatherPill.getX(),
                (
                        panel.getY() +
                                panel.getExpandedView().getHeight().toFloat()) +
                        margin,
            )
            weatherLayout = weatherPillLayout
        }
        // Height reserved for the pill above later elements. With a visible pill of height 40 and
        // a margin of 10, both ends reserve 50; in compact mode the start reserves 0.
        val weatherPillSpacing =
            when {
                weatherPill.isVisible() && !hudCompact ->
                    weatherPill.getHeight().toFloat() +
                            margin
                else -> 0f
            }
        val weatherPillEndSpacing =
            if (weatherPill.isVisible()) weatherPill.getHeight().toFloat() + margin else 0f

        val timeIndicator = screen.getTimeController().getView()
        val timeIndicatorLayout = PositionTransition(
            timeIndicator.getXWrapper(),
            timeIndicator.getYWrapper()
        )

        // The time indicator starts below the left bar view; with wide text it instead starts 15
        // scaled pixels below the temperature indicator's height measured from the panel top.
        var timeIndicatorY = saveButton.getY().toFloat() + saveButton.getHeight().toFloat() + margin
        if (Localizer.isWideText) {
            timeIndicatorY = 15 * scale +
                    (panel.getY() +
                            temperatureIndicator.getHeight()
                                .toFloat() +
                            margin)
        }

        timeIndicatorLayout.setStart(
            timeIndicator.getX(),
            timeIndicatorY + margin + weatherPillSpacing,
        )
        timeIndicatorLayout.setEnd(
            timeIndicator.getX(),
            (
                    panel.getY() + panel.getExpandedView().getHeight().toFloat()) +
                    margin + weatherPillEndSpacing,
        )
        topLayout = timeIndicatorLayout

        val calendar = screen.getCalendarContainer()
        val calendarLayout = PositionTransition(
            calendar.getXWrapper(),
            calendar.getYWrapper()
        )
        calendarLayout.setStart(
            calendar.getX(),
            (
                    panel.getY() + panel.getCollapsedView().getHeight().toFloat()) +
                    margin + weatherPillSpacing,
        )
        calendarLayout.setEnd(
            calendar.getX(),
            (
                    panel.getY() + panel.getExpandedView().getHeight().toFloat()) +
                    margin + weatherPillEndSpacing,
        )
        centerLayout = calendarLayout

        // The position label stacks below the calendar; in compact mode the calendar height is
        // left out of its start offset.
        val calendarSpacing =
            if (hudCompact) weatherPillSpacing else weatherPillSpacing + (calendar.getHeight().toFloat() + margin)
        val calendarEndSpacing = weatherPillEndSpacing + (calendar.getHeight().toFloat() + margin)

        val positionLabel =
            screen
                .getPositionController()
                .getView()
        val positionLabelLayout = PositionTransition(
            positionLabel.getXWrapper(), positionLabel.getYWrapper()
        )
        positionLabelLayout.setStart(
            positionLabel.getX(),
            (
                    panel.getY() + panel.getCollapsedView().getHeight().toFloat()) +
                    margin + calendarSpacing,
        )
        positionLabelLayout.setEnd(
            positionLabel.getX(),
            (
                    panel.getY() + panel.getExpandedView().getHeight().toFloat()) +
                    margin + calendarEndSpacing,
        )
        rightLayout = positionLabelLayout
    }

    /**
     * The sign of animationSpeed holds the direction. During an animation a call only flips the
     * direction, and the ticker continues from the current progress. Otherwise progress resumes
     * from openFraction when a layout is built, or a layout is built and progress starts at the
     * opposite end: 0 to open, 1 to close.
     */
    fun startAnimation(open: Boolean) {
        animationSpeed = kotlin.math.abs(animationSpeed) * (if (open) 1 else -1)
        openRequested = open
        if (animating) return

        animating = true
        progressStart =
            if (layoutBuilt) openFraction else {
                layoutPanels(open)
                if (open) 0f else 1f
            }
        ticker.onTick.add(tickHandler)
        // Resetting the frame time just before start makes the first tick's dt measure from this
        // point.
        lastFrameTime = Platform.currentTimeMillis()
        ticker.start()
    }
}
