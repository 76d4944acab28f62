/*
 * A status panel that shows the weather state of the moment model's location. Depending on that
 * state it shows one of several lines: updating, a load error, no weather or no connection,
 * expired weather, or the last update time. Under that line it can show station details, a reload
 * button and a station "Change" button. doInit builds the buttons once. doStageAdded subscribes to
 * moment changes, new load tasks, timer ticks and pointer motion, then posts startWeatherUpdates
 * to the model thread. That step adopts any running load task and listens for network changes.
 * Task and network callbacks change the shared flags (updating, connected, currentWeatherTask),
 * then queue refresh on the panel's thread. refresh alone turns those flags into texts, visibility
 * and target alpha. doStageRemoved undoes the subscriptions and posts stopWeatherUpdates.
 */
package app.weather.panel

import app.download.EnableFlag
import app.download.NetworkMonitor
import i18n.Localizer
import core.DebugFlags
import core.Log
import core.Platform
import app.services.CrashlyticsFacade
import app.ui.button.IPressable
import app.ui.button.PressButton
import app.ui.button.ScrollLimits
import app.ui.button.SkinManager
import app.time.GuideTimer
import time.TimeUtils
import landscape2.LandscapeStage
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.pixi.Sprite2
import rs.lib.mp.task.Task3
import rs.lib.mp.task.TargetTask
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.ui.FlowContainer
import rs.lib.mp.ui.UiComponent
import layout.HorizontalLayout
import layout.VerticalLayout
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.moment.MomentModelDelta
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherUtil

/**
 * The root is a FlowContainer that uses the vertical layout from createLayout. The panel starts
 * hidden and fully transparent; refresh decides whether it becomes visible.
 */
class WeatherStatePanel(
    private val momentModel: MomentModel
) : UiComponent(FlowContainer(createLayout())) {
    /**
     * Mirrors isInteractive, so setInteractiveMode can skip calls that would not change anything.
     */
    private var interactive = false
    private lateinit var labelButton: PressButton
    private lateinit var reloadButton: PressButton
    private lateinit var detailsButton: PressButton
    private lateinit var changeButton: PressButton
    private lateinit var horizontalContainer: FlowContainer
    /**
     * Set after each finished load to whether that load had a manual request. When true,
     * updateTimer is started.
     */
    private var progressActive = false
    private lateinit var pencilIcon: Sprite2
    private lateinit var smallPencilIcon: Sprite2
    /**
     * True from the moment a load task is adopted until its finish is handled. While true, the
     * label reads "Updating weather..." and the reload button stays hidden.
     */
    private var updating = false
    /**
     * Taken from EnableFlag after each finished load. While true, refresh skips its "expired"
     * branch.
     */
    private var weatherExpiredShown = false
    /**
     * The last network state seen. It stays false until startWeatherUpdates or a network event
     * sets it.
     */
    private var connected = false
    /**
     * The error found by the last refresh. onMotionEnd reads it to decide whether to request a
     * location.
     */
    private var lastError: RsError? = null
    /**
     * The load task whose finish and progress signals this panel is subscribed to. It is set in
     * startWeatherUpdates and onNewTask, and cleared in onTaskFinished and stopWeatherUpdates.
     */
    private var currentWeatherTask: Task3? = null

    @JvmField
    var onSettingsRequest = MotionSignal<Any?>()
    @JvmField
    var onLocationRequest = MotionSignal<Any?>()
    override val logTag: String = "WeatherStatePanel"
    @JvmField
    var reloadEnabled = true
    /**
     * Its ticks call refresh. While it runs, refresh keeps the panel showing either the error or
     * the update time. It is started only when a load with a manual request finishes.
     */
    private val updateTimer = GuideTimer(1000, 1)

    /**
     * Kept in a field so that stopWeatherUpdates can remove this same instance from
     * NetworkMonitor.events.
     */
    private val networkListener: (Any?) -> Unit = {
        onNetworkStateChanged()
    }

    /**
     * Listeners are fields because each signal's remove call must receive the same object that was
     * added.
     */
    private val momentListener = ObjectEventListener<Any?> { e -> onMomentChanged(e as Event) }
    private val reloadListener = ObjectEventListener<Any?> { e -> onReloadClick(e as PressButton) }
    private val newTaskListener = ObjectEventListener<Any?> { e -> onNewTask(e as Event) }
    private val taskFinishListener = ObjectEventListener<Any?> { e -> onTaskFinished(e as TaskEvent) }
    /**
     * Progress events are received but ignored.
     */
    private val taskProgressListener = TaskProgressListener()
    private val timerListener = ObjectEventListener<Any?> { e -> onTimerTick(e as GuideTimer) }
    private val motionListener = ObjectEventListener<Any?> { e -> onMotion(e as RsEvent) }

    init {
        name = "weatherStatePanel"
        isVisible = false
        alpha = 0f
        setFocusable(false)
    }

    // True if any load task in the tree was requested manually
    private fun hasManualRequest(task: Task3): Boolean {
        // Walks the whole task tree and does not stop at the first match. A TargetTask is replaced
        // by its target and throws if the target is null. A Task3 is searched recursively, and any
        // other child is read as a WeatherLoadTask. A task with no children gives false. Example:
        // children [Task3 with a load where manual=false, TargetTask targeting a load where
        // manual=true] give true.
        var hasRequest = false

        for (child in task.children) {
            var childTask = child
            if (childTask is TargetTask) {
                childTask = childTask.target ?: throw NullPointerException("task.target is null")
            }

            val result = if (childTask is Task3) {
                hasManualRequest(childTask)
            } else {
                (childTask as WeatherLoadTask).request.manual
            }

            if (result) {
                hasRequest = true
            }
        }

        return hasRequest
    }

    /**
     * Routes by pointer phase: down marks the panel pressed, move updates the pressed look, and up
     * may fire a request.
     */
    private fun onMotion(event: RsEvent) {
        if (event.isDown) {
            onMotionStart(event)
        } else if (event.isMove) {
            onMotionMove()
        } else if (event.isUp) {
            onMotionEnd(event)
        }
    }

    private fun onMotionStart(event: RsEvent) {
        isPressed = true
    }

    /**
     * isPressed is read, then cleared. A request fires only if the press started on the panel, the
     * pointer is still over it, and no child consumed the event. A visible change button wins with
     * "currentSettings". Otherwise a location request is sent only if the last refresh saw an
     * error.
     */
    private fun onMotionEnd(event: RsEvent) {
        val wasPressed = isPressed
        isPressed = false
        if (!wasPressed || !isHit || event.consumed) {
            return
        }

        if (changeButton.isVisible) {
            onSettingsRequest.dispatch("currentSettings")
        } else if (lastError != null) {
            onLocationRequest.dispatch(null)
        }
    }

    private fun onMotionMove() {
        updatePressState()
    }

    private fun onTimerTick(timer: GuideTimer) {
        refresh()
    }

    /**
     * The pressed look appears only while the pointer stays over the panel. refresh is re-run
     * because in debug builds the panel's visibility follows isPressed.
     */
    private fun updatePressState() {
        val shouldPress = isPressed && isHit

        if (skin is IPressable) {
            (skin as IPressable).setPressed(shouldPress)
        }

        refresh()
    }

    /**
     * Goes through the overridden setter, so when the panel was pressed the skin and refresh are
     * updated too.
     */
    fun resetPressed() {
        isPressed = false
    }

    fun getLastError(): RsError? = lastError

    /**
     * Before doInit only the flags change. The details icon is swapped only once detailsButton
     * exists.
     */
    fun setInteractiveMode(value: Boolean) {
        if (interactive == value) return

        interactive = value
        isInteractive = value

        if (isInitialized) {
            detailsButton.setIcon(if (value) smallPencilIcon else null)
        }
    }

    /**
     * Must run on the panel's thread and only after doInit, because it touches the lateinit
     * buttons. Every call rebuilds texts, button visibility and target alpha from the current
     * flags.
     */
    fun refresh() {
        threadController.checkThread()

        val weather = momentModel.weather
        val location = momentModel.location
        val cityInfo = location.resolveCityInfo()

        var useCurrentSource = weather.source == "current"
        var weatherError = weather.error
        var isWeatherExpired = weather.isExpired

        // When the weather is substituted, the original weather's source, error and expiry decide
        // the state. The displayed weather is still used for "have" and for the details source.
        if (weather.isSubstituted()) {
            val originalWeather = weather.originalWeather
            useCurrentSource = originalWeather.source == "current"
            weatherError = originalWeather.error
            isWeatherExpired = originalWeather.isExpired
            Log.i("isSubstituted=true, weatherError=${weather.error}," +
                   " original.weatherError=$weatherError," +
                   " isWeatherExpired=$isWeatherExpired")
        }

        if (isWeatherExpired) {
            val location = momentModel.location
            val currentWeather = location.weather.current

            val updateTime = TimeUtils.formatTime(currentWeather.weather.updateTime.value)
            val now = TimeUtils.formatTime(TimeUtils.now())
            Log.i("Weather expired, location.id=${location.id}," +
                   " weatherError=$weatherError," +
                   " currentWeather.isExpired=${currentWeather.isExpired}," +
                   " updateTime.gmt=$updateTime," +
                   " gmt=$now")
        }

        // A station is looked up only for the "current" source. The city's own stationInfo is
        // tried first, then the one in its serverInfo.
        var stationInfo: StationInfo? = null

        if (useCurrentSource) {
            if (cityInfo != null) {
                stationInfo = cityInfo.stationInfo
                if (stationInfo == null) {
                    stationInfo = cityInfo.serverInfo.stationInfo
                }
            }
        }

        // True only for a personal weather station while connected and with either an error or
        // expired data. It gates the change button and the "Station is out of order" text.
        var pwsAndErrorOrExpired = false
        if (stationInfo != null && stationInfo.isPws) {
            pwsAndErrorOrExpired = connected && (weatherError != null || isWeatherExpired)
        }

        // Reload is offered only when idle, connected, reload is enabled, and there is an error
        // other than internetAccessLocked.
        reloadButton.isVisible = !updating && weatherError != null && connected && reloadEnabled && weatherError.id != "internetAccessLocked"
        horizontalContainer.invalidate()

        lastError = weatherError

        // The error's userMessage, or "Update error" when there is none. The error branch below
        // passes this text through Localizer.get again.
        var labelText = if (weatherError != null) {
            Localizer.get(weatherError.userMessage ?: "Update error")
        } else {
            "Update error"
        }

        var observationTime = momentModel.moment.isLive()
        var noConnection = labelButton.getLabel() ?: error("Required value was null.")

        // canLoadWeather decides whether the panel fades in. showWeatherExpired and noWeatherData
        // decide whether the change button can show.
        var canLoadWeather = false
        var showWeatherExpired = false
        var noWeatherData = false

        // The first matching branch wins. If none matches, the label keeps its old text and
        // canLoadWeather stays false, so the target alpha becomes 0. Example: weather present, not
        // expired, timer stopped, release build → the panel fades out.
        if (updating) {
            noConnection.setText(Localizer.get("Updating weather") + "...")
            labelButton.setIcon(null)
            canLoadWeather = true
        } else if (weatherError != null && reloadEnabled && weatherError.id != "internetAccessLocked" && updateTimer.isRunning()) {
            noConnection.setText(Localizer.get(labelText))
            canLoadWeather = true
            noWeatherData = true
        } else if (!weather.have) {
            var noWeatherText = Localizer.get("No weather")
            if (!connected) {
                noWeatherText = Localizer.get("No connection")
            }
            noConnection.setText(noWeatherText)
            canLoadWeather = true
        } else if (isWeatherExpired && reloadEnabled && !weatherExpiredShown) {
            var expiredText = Localizer.get("Weather expired")
            if (weather.isSubstituted()) {
                expiredText = Localizer.get("Forecast displayed")
            }
            if (pwsAndErrorOrExpired) {
                expiredText = Localizer.get("Station is out of order")
            }
            noConnection.setText(expiredText)
            showWeatherExpired = true
            canLoadWeather = true
        } else if (updateTimer.isRunning()) {
            noConnection.setText(WeatherUtil.formatUpdateTime(weather, observationTime))
            canLoadWeather = true
        } else if (DebugFlags.isDebug) {
            canLoadWeather = isPressed
        }

        labelButton.isVisible = true

        // Shown only for a failing or expired personal station, and only when the error-with-timer
        // branch or the expired branch was chosen.
        changeButton.isVisible = pwsAndErrorOrExpired && (noWeatherData || showWeatherExpired)
        if (changeButton.isVisible) {
            if (stationInfo != null) {
                changeButton.setText(stationInfo.name)
            } else {
                changeButton.setText(Localizer.get("Change"))
            }
        }

        // A hidden panel with nothing to show skips all layout work and stays hidden.
        if (!canLoadWeather && !isVisible) {
            return
        }

        // False only while updating with no error and no connection. Changing its visibility
        // revalidates the content and the panel so the layout reflects it.
        val detailsVisible = !(updating && weatherError == null && !connected)
        if (detailsButton.isVisible != detailsVisible) {
            detailsButton.isVisible = detailsVisible
            val container = content ?: error("Required value was null.")
            container.validate()
            validate()
        }

        if (detailsVisible) {
            var detailsText = ""
            // Example: simpleId "ABC", name "Foo", not a personal station → "Airport ABC - Foo",
            // with "Airport" localized. When simpleId equals the name, only "Foo" is kept.
            if (weather.source == "current" && stationInfo != null && stationInfo!!.name != null) {
                val stationName = stationInfo!!.name!!
                detailsText = stationName

                val simpleId = stationInfo!!.simpleId
                if (simpleId != null && simpleId != stationName) {
                    detailsText = simpleId + " - " + stationName
                }

                if (!stationInfo!!.isPws) {
                    detailsText = Localizer.get("Airport") + " " + detailsText
                }
            }

            // When the expired state is shown, "Observed" and the update time go on a second line.
            // A substituted weather uses its original's update time.
            if (stationInfo != null && showWeatherExpired) {
                detailsText += "\n" + Localizer.get("Observed")

                var updateTime = weather.updateTime.value
                if (weather.isSubstituted()) {
                    updateTime = weather.originalWeather.updateTime
                }
                val formattedObservationTime = WeatherUtil.formatUpdateTimeWhen(updateTime)
                detailsText += " " + formattedObservationTime
            }

            // Being offline with weather present replaces all details with "No connection". An
            // empty text hides the details button.
            if (!connected && weather.have) {
                detailsText = Localizer.get("No connection")
            }

            detailsButton.requireLabel().setText(detailsText)
            detailsButton.isVisible = detailsText != ""

            detailsButton.validate()
            validate()
        }

        // A hidden panel that is about to appear is reset to alpha 0, so it rises from transparent
        // toward the target.
        if (canLoadWeather && !isVisible) {
            alpha = 0f
        }

        setTargetAlpha(if (canLoadWeather) 1f else 0f)
        validate()
        labelButton.validate()
        horizontalContainer.validate()
        commit()
    }

    /**
     * Setting the same value does nothing. A real change updates the skin and runs refresh through
     * updatePressState.
     */
    override var isPressed: Boolean
        get() = super.isPressed
        set(value) {
            if (super.isPressed == value) {
                return
            }

            super.isPressed = value
            updatePressState()
        }

    /**
     * The timer is disposed before the base class disposes the panel.
     */
    override fun doDispose() {
        updateTimer.dispose()
        super.doDispose()
    }

    /**
     * Builds the child buttons once. The label and the reload button share a horizontal row, and
     * the change and details buttons are stacked under it in the vertical content. Only the reload
     * button gets a click listener; the others are non-interactive. Sizes follow dpiScale.
     * Example: at scale 2 the labels wrap at 600 and the reload button is at least 88 by 88.
     */
    override fun doInit() {
        val stage = stage ?: throw NullPointerException("stage is null")
        val atlasAccessor = stage.uiManager ?: throw NullPointerException("stage is null")

        val theme = atlasAccessor.theme as SkinManager

        val landscapeStage = LandscapeStage.getInstance()
        val atlas = landscapeStage.uiAtlas ?: error("Required value was null.")

        pencilIcon = atlas.createSprite("pencil")
        pencilIcon.setScaleX(1f)
        pencilIcon.setScaleY(1f)

        // A second, smaller pencil sprite, used as the details icon in interactive mode. The
        // full-size one goes on the change button.
        smallPencilIcon = atlas.createSprite("pencil")
        smallPencilIcon.setScaleX(0.8f)
        smallPencilIcon.setScaleY(0.8f)

        val layoutBuilder = HorizontalLayout()
        layoutBuilder.setVerticalAlign(2)
        horizontalContainer = FlowContainer(layoutBuilder)
        horizontalContainer.setAutoSize(true)

        val container = content ?: error("Required value was null.")
        container.addChild(horizontalContainer)

        val scale = atlasAccessor.dpiScale
        val transparentLabel = PressButton()

        transparentLabel.setFocusable(true)
        transparentLabel.name = "RsButtonTransparent"
        transparentLabel.setPressEffect("alpha")
        transparentLabel.setHoverEffect("color")
        transparentLabel.initLabel()

        transparentLabel.requireLabel().setText("")
        transparentLabel.requireLabel().setMaxWidth(300 * scale)
        transparentLabel.isInteractive = false

        labelButton = transparentLabel
        horizontalContainer.addChild(transparentLabel)
        transparentLabel.commit()

        val reloadBtn = PressButton()
        reloadBtn.setFocusable(true)
        reloadBtn.setPressEffect("alpha")
        reloadBtn.setHoverEffect("color")
        reloadButton = reloadBtn
        reloadBtn.name = "RsButtonTransparent"
        reloadBtn.onClick.add(reloadListener)
        reloadBtn.setIcon(atlas.createSprite("reload"))
        reloadBtn.pivotX = 0 * scale
        reloadBtn.pivotY = 0 * scale
        reloadBtn.minHeight = 44 * scale
        reloadBtn.minWidth = 44 * scale
        horizontalContainer.addChild(reloadBtn)

        val changeLabel = PressButton()
        changeLabel.setFocusable(true)
        changeLabel.name = "RsButtonTransparent"
        changeLabel.setPressEffect("alpha")
        changeLabel.setHoverEffect("color")
        changeLabel.initLabel()

        changeLabel.setIconGap(0f)
        changeLabel.setPadding(0f)

        changeLabel.requireLabel().setText(Localizer.get("Change"))
        changeLabel.setIcon(pencilIcon)
        changeLabel.setIconPosition(2)
        changeLabel.isInteractive = false

        changeButton = changeLabel
        changeLabel.commit()
        container.addChild(changeLabel)
        changeButton.isVisible = false

        val detailsLabel = PressButton()
        detailsLabel.name = "RsButtonTransparent"
        detailsLabel.setFocusable(true)
        detailsLabel.setPressEffect("alpha")
        detailsLabel.setHoverEffect("color")
        detailsLabel.initLabel()

        detailsLabel.setIconGap(0f)
        detailsLabel.setPadding(0f)

        detailsLabel.requireLabel().setFontStyle(theme.smallFontStyle)
        detailsLabel.requireLabel().setMaxWidth(300 * scale)

        detailsLabel.isInteractive = false
        detailsLabel.setIconPosition(1)

        detailsButton = detailsLabel
        detailsLabel.isVisible = false
        detailsLabel.isInteractive = false
        detailsLabel.commit()
        container.addChild(detailsLabel)
    }

    /**
     * Subscribes to the timer, motion, moment changes and new load tasks. startWeatherUpdates runs
     * later on the model thread, while this refresh uses the connection state already stored
     * (false on first attach).
     */
    override fun doStageAdded() {
        super.doStageAdded()

        threadController.checkThread()

        val stage = stage ?: throw NullPointerException("stage is null")
        val atlasAccessor = stage.uiManager ?: throw NullPointerException("stage is null")
        val scale = atlasAccessor.dpiScale

        val layout = horizontalContainer.layout as HorizontalLayout
        layout.setGap(10 * scale)

        updateTimer.onTick.add(timerListener)
        onMotion.add(motionListener)
        momentModel.onChange.add(momentListener)
        momentModel.location.weather.onNewTask.add(newTaskListener)

        Platform.getModelThreadController().post { startWeatherUpdates() }
        refresh()
    }

    /**
     * Mirrors doStageAdded. Task and network detaching is posted to the model thread, and the
     * other listeners are removed before the base class runs.
     */
    override fun doStageRemoved() {
        Platform.getModelThreadController().post { stopWeatherUpdates() }

        momentModel.onChange.remove(momentListener)
        momentModel.location.weather.onNewTask.remove(newTaskListener)

        updateTimer.onTick.remove(timerListener)
        onMotion.remove(motionListener)

        super.doStageRemoved()
    }

    /**
     * Only deltas that touch all fields or the weather cause a refresh.
     */
    private fun onMomentChanged(event: Event) {
        val delta = event.data as MomentModelDelta

        if (delta.all || delta.weather) {
            refresh()
        }
    }

    /**
     * The load is started on the model thread. The panel learns about the resulting task only
     * through onNewTask.
     */
    private fun onReloadClick(button: PressButton) {
        Platform.getModelThreadController().post {
            val weatherToReload = momentModel.location.weather
            weatherToReload.loadWeather(true, 0, true)
        }
    }

    /**
     * Runs on the model thread. A task that is already finished is ignored. Otherwise it becomes
     * the current task, and the panel's thread is asked to show the updating state.
     */
    private fun onNewTask(event: Event) {
        Platform.getModelThreadController().checkThread()

        if (currentWeatherTask != null) {
            CrashlyticsFacade.logException(IllegalStateException("myCurrentWeatherTask is not null"))
        }

        val taskEvent = event as TaskEvent
        val task = taskEvent.task as Task3
        if (task.isFinished) {
            return
        }

        currentWeatherTask = task
        task.onProgressSignal.add(taskProgressListener)
        task.onFinishSignal.add(taskFinishListener)

        threadController.enqueue {
            updating = true
            refresh()
        }
    }

    /**
     * Throws if no task was adopted. The task is detached and cleared before it is searched for a
     * manual request. Example: a manual reload finishes → progressActive is true, and the timer
     * gets a 3000 delay, is reset and is started, so refresh keeps showing the result while it
     * runs.
     */
    private fun onTaskFinished(event: TaskEvent) {
        val task = currentWeatherTask
            ?: throw NullPointerException("myCurrentWeatherTask is null")

        currentWeatherTask?.onFinishSignal?.remove(taskFinishListener)
        currentWeatherTask?.onProgressSignal?.remove(taskProgressListener)
        currentWeatherTask = null

        val isManualLoad = hasManualRequest(task)

        threadController.enqueue {
            progressActive = isManualLoad
            updating = false

            if (progressActive) {
                val interval = if (progressActive) 3000L else 1000L
                updateTimer.setDelay(interval)
                updateTimer.reset()
                updateTimer.start()
            }

            weatherExpiredShown = EnableFlag.isEnabled()

            refresh()
        }
    }

    /**
     * Skipped if the panel was disposed before this posted call ran. An already running load is
     * adopted, so the panel shows it updating and its finish signal still updates the panel.
     */
    private fun startWeatherUpdates() {
        if (isDisposed) {
            return
        }

        // The connection is read before the listener is added, and NetworkMonitor events after
        // this update it.
        connected = NetworkMonitor.isConnected()

        val events = NetworkMonitor.events
        events.add(networkListener)

        val weatherToLoad = momentModel.location.weather
        currentWeatherTask = weatherToLoad.weatherTask

        currentWeatherTask?.onFinishSignal?.add(taskFinishListener)
        currentWeatherTask?.onProgressSignal?.add(taskProgressListener)
        // True only when a task exists and is not finished; with no task, updating becomes false.
        val isLoading = currentWeatherTask?.isFinished == false

        threadController.enqueue {
            updating = isLoading
            refresh()
        }
    }

    /**
     * Detaches the network listener and the current task's signals. The panel's flags are left as
     * they are.
     */
    private fun stopWeatherUpdates() {
        val events = NetworkMonitor.events
        events.remove(networkListener)

        val task = currentWeatherTask
        if (task != null) {
            task.onFinishSignal.remove(taskFinishListener)
            task.onProgressSignal.remove(taskProgressListener)
            currentWeatherTask = null
        }
    }

    /**
     * The state is read on the calling thread and applied on the panel's thread, where connected
     * and refresh are used.
     */
    private fun onNetworkStateChanged() {
        val isConnected = NetworkMonitor.isConnected()

        threadController.post {
            applyNetworkState(isConnected)
        }
    }

    private class TaskProgressListener : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
        }
    }

    private fun applyNetworkState(isConnected: Boolean) {
        connected = isConnected
        refresh()
    }

    companion object {
        /**
         * Lives in the companion because it is called in the superclass constructor argument,
         * before any instance member exists.
         */
        private fun createLayout(): VerticalLayout {
            val layout = VerticalLayout()
            layout.setHorizontalAlign(5)
            return layout
        }
    }

    override val styleName: String = "WeatherStatePanel"

    /** Dims the panel's buttons past the hud's scroll [limits], once the buttons are built. */
    fun applySkin(limits: ScrollLimits) {
        // Before doInit the buttons do not exist yet, so the call waits for initSignal and runs
        // once.
        val apply = { _: Any? -> listOf(labelButton, reloadButton, detailsButton, changeButton).forEach { it.setLimits(limits) } }
        if (isInitialized) apply(null) else initSignal.addOnce(apply)
    }
}
