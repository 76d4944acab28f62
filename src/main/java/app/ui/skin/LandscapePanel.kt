/*
 * Shows a status overlay for the landscape held by the nest: a message label with loading or error
 * text, a progress bar driven by the content task's unit counts, and a retry button that flushes
 * pending tasks again. While on stage, the panel listens to the content task's start, progress,
 * error and finish signals and to the nest's change dispatcher, moving the task subscriptions to
 * the new landscape on each change. An error while offline registers a NetworkMonitor listener
 * that posts a full flush once connected, and connectionListening records whether that listener is
 * registered. Most paths end in updateUi, which rebuilds text and visibility from the task's
 * current state.
 */
package app.ui.skin

import app.download.NetworkMonitor
import app.services.CrashlyticsFacade
import app.ui.button.PressButton
import app.ui.button.ProgressBar
import core.AutoRepeater
import core.DebugFlags
import core.Log
import build.BuildFlags
import i18n.Localizer
import landscape2.LandscapeStage
import landscape3.Landscape
import landscape3.LandscapeChangedEvent
import landscape3.LandscapeNest
import layout.VerticalLayout
import platform.LogHistory
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.Stage
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.ui.FlowContainer
import rs.lib.mp.ui.Holder

/**
 * Base class for landscape panel overlay
 */
abstract class LandscapePanel(private val landscapeNest: LandscapeNest) :
    Holder(FlowContainer(buildLayout(checkNotNull(landscapeNest.stage)))) {
    /**
     * The landscape whose contentWatcher the four task listeners are attached to; only
     * onLandscapeChanged replaces it, after moving the subscriptions.
     */
    private var landscape: Landscape = landscapeNest.landscape
    /**
     * True only while onConnectionChange is registered with NetworkMonitor.events, so it is added
     * at most once and removal is skipped when it was never added.
     */
    private var connectionListening = false
    /**
     * When true, updateUi keeps the panel invisible even if a message would be shown.
     */
    protected var hidden = false
    private val errorCheck: () -> Unit = { checkErrorAndHide() }
    /**
     * The repeater is given errorCheck and enabled at construction; errorListener calls
     * scheduleRetry on it, and the start, finish, retry and landscape-change paths stop or reset
     * it.
     */
    protected val progressController = AutoRepeater(errorCheck).apply { setEnabled(true) }

    /**
     * A retry click resets the repeater, then does a full flush of pending tasks and refreshes the
     * UI.
     */
    private val retryListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            progressController.reset()
            updateState(true)
        }
    }
    private val messageLabel: PressButton
    private val progressBar: ProgressBar
    private val retryButton: PressButton
    private val startHandler: (TaskEvent) -> Unit
    private val progressListener: ObjectEventListener<Event>
    private val errorListener: ObjectEventListener<TaskEvent>
    private val finishListener: ObjectEventListener<TaskEvent>
    private val landscapeChangeListener: (Any?) -> Unit

    companion object {
        /**
         * This lives in the companion because it runs as the superclass constructor argument,
         * before any instance field exists.
         */
        private fun buildLayout(stage: Stage): VerticalLayout {
            val s = stage.hitTester.scale
            val hBox = VerticalLayout()
            hBox.setHorizontalAlign(1)
            hBox.setPadding(4 * s)
            return hBox
        }
    }

    /**
     * Builds the label, bar and button in that order inside the content container, then creates
     * the listeners that doStageAdded and onLandscapeChanged attach.
     */
    init {
        setName("landscapePanel")
        val stage = checkNotNull(landscapeNest.stage)
        val theme = stage.hitTester
        val s = theme.scale
        val buttonSkin = checkNotNull(theme.rootControl)
        messageLabel = PressButton().apply {
            setName("RsButtonTransparent")
            setAlphaKey("alpha")
            setColorKey("color")
            // The label only shows text; it starts hidden and updateUi decides when it appears.
            isInteractive = false
            initialize()
            initLabel()
            setVisible(false)
        }
        val container = checkNotNull(getContent())
        container.addChild(messageLabel)
        progressBar = ProgressBar().apply {
            backgroundColor = 0xFFFFFF
            fillColor = 0xFFFFFF
            backgroundAlpha = 0.8f
            fillAlpha = 0.2f
            height = 8 * s
        }
        container.addChild(progressBar)
        retryButton = PressButton().apply {
            name = "RsButtonTransparent"
            setAlphaKey("alpha")
            setColorKey("color")
            initialize()
            initLabel()
            orCreateLabel.text = Localizer.translate("Retry")
            setSkinAlign(2)
            if (BuildFlags.isTestBuild()) {
                isVisible = true
            }
            isEnabled = true
            clicked.addListener(retryListener)
            val atlas = LandscapeStage.getInstance().getAtlas()
            setNewSkin(atlas.createSprite("reload"))
            pivotX = 0 * s
            pivotY = 0 * s
            minWidth = 44 * s
            minHeight = 44 * s
            setVisible(false)
        }
        container.addChild(retryButton)
        // The stage name goes into the repeater's name so several panels can be told apart.
        progressController.name = "LandscapePanel, stage=" + stage.name
        startHandler = { e -> onLandscapeStarted(e) }
        // Progress is units over totalUnits, scaled to percent: 30 of 120 units gives 0.25, so 25.
        // A 0/0 ratio is NaN and becomes 0.
        progressListener = object : ObjectEventListener<Event> {
            override fun onEvent(value: Event) {
                val contentTask = landscape.contentWatcher
                val progress = contentTask.units.toFloat() / contentTask.totalUnits.toFloat()
                val percent = (if (progress.isNaN()) 0f else progress) * 100
                progressBar.setPercent(percent)
            }
        }
        // The connection subscription is updated first, so an offline error waits for the network;
        // a retry is only scheduled when connected.
        errorListener = object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                updateConnectionSubscription()
                val contentTask = landscape.contentWatcher
                // An error is expected to come with an errorEvent; the listener throws if it does
                // not.
                if (contentTask.error != null) {
                    if (contentTask.errorEvent == null) {
                        throw IllegalStateException("contentTask.errorEvent is null, error=" + contentTask.error + ", contentTask.isFinished=" + contentTask.isFinished)
                    }
                    if (NetworkMonitor.isConnected()) {
                        progressController.scheduleRetry()
                    }
                }
                updateUi()
            }
        }
        // On finish, posted thread work is flushed, the repeater reset and any network listener
        // dropped; a cancelled task leaves the UI untouched.
        finishListener = object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                val contentTask = landscape.contentWatcher
                threadController.flush()
                progressController.reset()
                if (connectionListening) {
                    connectionListening = false
                    NetworkMonitor.events.remove(this@LandscapePanel::onConnectionChange)
                }
                if (contentTask.isCancelled) return
                updateUi()
            }
        }
        // The dispatcher's payload is cast, so any other event type throws ClassCastException
        // here.
        landscapeChangeListener = { e -> onLandscapeChanged(e as LandscapeChangedEvent) }
    }

    /**
     * Repeater callback: when the task still has an error, flushes pending tasks with a non-full
     * pass and refreshes the UI; otherwise it does nothing.
     */
    private fun checkErrorAndHide() {
        val hasError = landscape.contentWatcher.error != null
        if (hasError) {
            updateState(false)
        }
    }

    /**
     * A new run stops a pending retry so the repeater does not fire during the load.
     */
    private fun onLandscapeStarted(event: TaskEvent) {
        if (progressController.isRunning) {
            progressController.stop()
        }
        updateUi()
    }

    /**
     * Moves all four task subscriptions from the previous landscape to the current one, flushing
     * the old landscape's pending tasks with (false, true) first.
     */
    private fun onLandscapeChanged(event: LandscapeChangedEvent) {
        val oldLandscape = event.previous
        if (oldLandscape != null) {
            val contentTask = oldLandscape.contentWatcher
            contentTask.onStartSignal.remove(startHandler)
            contentTask.onProgressSignal.removeListener(progressListener)
            contentTask.onErrorSignal.removeListener(errorListener)
            contentTask.onFinishSignal.removeListener(finishListener)
            if (oldLandscape.hasPendingTasks) {
                oldLandscape.flushPendingTasks(false, true)
            }
        }
        val landscape = checkNotNull(event.current)
        val contentTask = landscape.contentWatcher
        contentTask.onStartSignal.add(startHandler)
        contentTask.onProgressSignal.addListener(progressListener)
        contentTask.onErrorSignal.addListener(errorListener)
        contentTask.onFinishSignal.addListener(finishListener)
        // The field changes only after the new task is subscribed, so the listeners read the new
        // landscape from here on.
        this.landscape = checkNotNull(event.current)
        progressController.reset()
        // A landscape that already carries an error gets an immediate full flush instead of
        // waiting for the repeater.
        if (contentTask.error != null) {
            updateState(true)
        }
        updateUi()
    }

    /**
     * The first flush argument is always true here; full is passed through as the second.
     */
    private fun updateState(full: Boolean) {
        landscape.flushPendingTasks(true, full)
        updateUi()
    }

    /**
     * Picks one of three states: an error shows the title, quoted landscape name and the user
     * message or "Error", plus the retry button; a running task shows "Loading landscape..." and
     * the progress bar; otherwise nothing is shown and the panel hides.
     */
    private fun updateUi() {
        val contentTask = landscape.contentWatcher
        // Shadows the field: the task comes from the field, the displayed name from the nest's
        // current landscape.
        val landscape = landscapeNest.landscape
        val stage = checkNotNull(landscapeNest.stage)
        val s = stage.hitTester.scale
        val textFilter = checkNotNull(messageLabel.getLabel())
        // Text wraps at the screen width minus 20 scaled units.
        textFilter.setMaxWidth(BuildFlags.getScreenWidth() - 20 * s)
        var messageText: String
        var showMessage: Boolean
        val error = contentTask.error
        val landscapeName = landscape.landscapeInfoOrNull?.manifest?.name
        if (error != null) {
            messageText = Localizer.translate("Landscape")
            if (landscapeName != null) {
                messageText += " \"${Localizer.translate(landscapeName)}\""
            }
            val errorMessage = error.userMessage
            if (errorMessage != null) {
                // With a user message the result is two lines: the title with the name, then the
                // translated message.
                messageText = """
                    $messageText
                    ${Localizer.translate(errorMessage)}
                    """.trimIndent()
            } else {
                messageText += " " + Localizer.translate("Error")
            }
            messageLabel.setText(messageText)
            showMessage = true
        } else if (contentTask.isRunning) {
            messageText = Localizer.translate("Loading landscape...")
            messageLabel.setText(messageText)
            showMessage = true
        } else {
            showMessage = false
        }
        messageLabel.setVisible(showMessage)
        progressBar.setVisible(contentTask.isRunning && error == null)
        val progress = contentTask.units.toFloat() / contentTask.totalUnits.toFloat()
        val percent = (if (progress.isNaN()) 0f else progress) * 100
        progressBar.setPercent(percent)
        val showRetry = error != null
        // An error without an errorEvent throws when debugging is enabled and is reported
        // otherwise, with the stack and log history attached.
        if (error != null && contentTask.errorEvent == null) {
            val message = """
                    error=$error, contentTask.isFinished=${contentTask.isFinished}, landscape=${this.landscape}, error.constructionStack...
                    ${Log.formatStack(error)}
                    log...
                    ${LogHistory.text}
                    """.trimIndent()
            if (DebugFlags.enabled) throw IllegalStateException("LandscapePanel, contentTask.errorEvent is null, $message")
            DebugFlags.report("LandscapePanel, contentTask.errorEvent is null", message)
        }
        retryButton.setVisible(showRetry)
        // The panel is shown only when the label is, unless hidden forces it off.
        setVisible(if (hidden) false else showMessage)
        // Invalidation before validate makes the layout recompute for the visibility changes
        // above.
        invalidateLayout()
        validate()
    }

    // While a load error happens offline, wait for the connection to come back and retry then
    private fun updateConnectionSubscription() {
        val hasError = landscape.contentWatcher.error != null
        if (hasError) {
            if (!NetworkMonitor.isConnected()) {
                if (!connectionListening) {
                    connectionListening = true
                    NetworkMonitor.events.add(this::onConnectionChange)
                }
                return
            }
        }
        // Reached when there is no error or the device is online, so a registered network listener
        // is no longer needed.
        if (connectionListening) {
            connectionListening = false
            NetworkMonitor.events.remove(this::onConnectionChange)
        }
    }

    /**
     * Disconnect events are ignored; the first connected event unregisters the listener and posts
     * a full flush through the stage's thread controller.
     */
    private fun onConnectionChange(value: Any?) {
        if (!NetworkMonitor.isConnected()) {
            return
        }
        if (connectionListening) {
            connectionListening = false
            NetworkMonitor.events.remove(this::onConnectionChange)
        }
        checkNotNull(stage).threadController.post { updateState(true) }
    }

    /**
     * Disposes the repeater and unregisters the network listener before the base disposal.
     */
    override fun doDispose() {
        progressController.dispose()
        if (connectionListening) {
            connectionListening = false
            NetworkMonitor.events.remove(this::onConnectionChange)
        }
        super.doDispose()
    }

    /**
     * A stored error with a running task triggers a full flush, while an error on a task that is
     * not running is only reported; then all listeners are attached and the UI is rebuilt.
     */
    protected override fun doStageAdded() {
        super.doStageAdded()
        updateConnectionSubscription()
        val contentTask = landscape.contentWatcher
        val error = contentTask.error
        if (error != null) {
            if (contentTask.isRunning) {
                updateState(true)
            } else {
                CrashlyticsFacade.reportException(
                    IllegalStateException("contentTask.error != null, but task not running, contentTask.error=$error")
                )
            }
        }
        landscapeNest.changeDispatcher.add(landscapeChangeListener)
        contentTask.onStartSignal.add(startHandler)
        contentTask.onProgressSignal.addListener(progressListener)
        contentTask.onErrorSignal.addListener(errorListener)
        contentTask.onFinishSignal.addListener(finishListener)
        // Starts hidden; updateUi on the next line shows the panel only if there is a message.
        setVisible(false)

        updateUi()
    }

    /**
     * Mirrors doStageAdded: detaches every listener, flushes the current landscape's pending tasks
     * with (false, true), and drops the network listener.
     */
    protected override fun doStageRemoved() {
        super.doStageRemoved()
        landscapeNest.changeDispatcher.remove(landscapeChangeListener)
        val contentTask = landscape.contentWatcher
        contentTask.onStartSignal.remove(startHandler)
        contentTask.onProgressSignal.removeListener(progressListener)
        contentTask.onErrorSignal.removeListener(errorListener)
        contentTask.onFinishSignal.removeListener(finishListener)
        if (landscape.hasPendingTasks) {
            landscape.flushPendingTasks(false, true)
        }
        if (connectionListening) {
            connectionListening = false
            NetworkMonitor.events.remove(this::onConnectionChange)
        }
    }
}
