/*
 * Runs a timed, on-screen walkthrough for swiping through time, as a small state machine on the
 * field state. State 1 asks for a swipe, state 2 asks for one more, state 3 points the finger at
 * the live button, state 4 shows a closing message, and state 0 means idle or torn down. start2
 * builds the finger, arrow, label and close button and subscribes to drag, moment, language and
 * layout events. A GuideTimer tick drives the finger animation and an idle deadline. cleanup
 * undoes the subscriptions by inspecting the state it is leaving, then dispatches eventDispatcher.
 */
package app.guide2

import build.BuildFlags
import geom.Vector2
import i18n.Localizer
import core.Log
import core.Platform
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.gl.ui.AlphaSkin
import app.ui.button.PressButton
import rs.lib.mp.pixi.Sprite2
import rs.lib.mp.time.Moment
import app.services.CrashlyticsFacade
import app.time.GuideTimer
import window.AppWindow

class TutorialTimeSwipeController(private val win: AppWindow) {

    /**
     * Stays 0 unless the idle deadline expires in states 1 to 3, which sets it to 1; closing by
     * button or finishing the live step leaves it unchanged.
     */
    var completedPhase: Int = 0
        private set

    private lateinit var fingerImage: Sprite2
    private lateinit var arrowMc: Sprite2
    private lateinit var descriptionLabel: PressButton
    private lateinit var closeButton: PressButton
    private lateinit var timer: GuideTimer

    private var scale: Float = 0f
    /**
     * One of 0 to 4 as described above; cleanup always returns it to 0, which lets start2 run the
     * setup again.
     */
    private var state: Int = 0

    private var compact: Boolean = false
    private var started: Boolean = false
    /**
     * Moment time in gmt recorded at drag start; 0 until the first drag starts, and swipes ending
     * before that are ignored.
     */
    private var startedAt: Long = 0L
    /**
     * Counts qualifying swipes in the arrow phase; the first moves state 1 to 2, the next leads to
     * the live step.
     */
    private var hintStepIndex: Int = 0
    /**
     * Zero point of the 4000 ms finger cycle in animateFinger.
     */
    private var timerStartedAt: Long = 0L

    var finished: Boolean = false

    private var resetDeadlineTs: Long = 0L

    val eventDispatcher = MotionSignal<Any?>()
    /**
     * When true, the first qualifying swipe goes straight to the live step, skipping the "one more
     * time" state.
     */
    var ready: Boolean = false

    private val timerTicked = ObjectEventListener<GuideTimer> { _ ->
        updateState()
    }

    /**
     * Integer division truncates, so a swipe moving time by 1 h 59 min gives 1 and is ignored,
     * while exactly 2 h gives 2; a backward swipe gives zero or less and never counts.
     */
    private val swiped = ObjectEventListener<Any?> { _ ->
        resetDeadline()
        if (startedAt == 0L) return@ObjectEventListener

        fingerImage.isVisible = true
        val moment = win.sceneModel.momentModel.moment
        // Only count swipes that moved the time by at least two whole hours
        if ((moment.gmt - startedAt) / 3600000L < 2) return@ObjectEventListener

        // A moment that is already live at this point leaves no live step to show, so the tutorial
        // is logged and torn down instead.
        if (hintStepIndex >= 1 || ready) {
            if (!moment.isLive()) {
                removeArrow()
                showFingerStep()
                return@ObjectEventListener
            }
            CrashlyticsFacade.logException(IllegalStateException("TutorialTimeSwipeController, live step missing"))
            cleanup()
            return@ObjectEventListener
        }
        if (hintStepIndex == 0) {
            state = 2
            resetDeadline()
            updateDescription()
            layout()
        }
        hintStepIndex++
    }

    /**
     * A drag start hides the finger and records the moment time so the matching drag end can
     * measure how far time moved.
     */
    private val moved = ObjectEventListener<Any?> { _ ->
        resetDeadline()
        fingerImage.isVisible = false
        val moment = win.sceneModel.momentModel.moment
        startedAt = moment.gmt
    }

    private val layoutRequested = ObjectEventListener<Any?> { _ ->
        layout()
    }

    /**
     * The text update is queued through win.glThreadController instead of running inside the
     * Localizer callback.
     */
    private val langChanged: (Any?) -> Unit = {
        updateTextAndLayoutLater()
    }

    /**
     * Any time change postpones the idle deadline; in state 3, reaching live time completes the
     * tutorial.
     */
    private val momentChanged = ObjectEventListener<Moment> { _ ->
        resetDeadline()
        if (state == 3 && win.sceneModel.momentModel.moment.isLive()) {
            finishHint()
        }
    }

    private val closeClicked = ObjectEventListener<Any?> { _ ->
        finished = true
        cleanup()
    }

    /**
     * Runs on every timer tick and after each layout in states 1 and 2.
     */
    private fun updateState() {
        val nowTs = Platform.now()
        // finishHint restarts the timer with a 3000 ms delay, so this branch is reached on the
        // tick that ends the closing message.
        if (state == 4) {
            timer.stop()
            cleanup()
            return
        }
        // Give up the tutorial when the user stays idle past the deadline
        if (state == 1 || state == 2 || state == 3) {
            if (nowTs > resetDeadlineTs) {
                completedPhase = 1
                cleanup()
            }
        }
        // cleanup sets state to 0, so a timeout also stops the animation here.
        if (state != 1 && state != 2) return
        animateFinger()
    }

    private fun animateFinger() {
        val stage = win.glView.stage
        val controlsManager = stage.uiManager
        val stageWidth = stage.width
        val cm = controlsManager.dpiScale

        // Triangle wave with a one-second period: now % 1000 = 250 gives |0.25 - 0.5| * 2 = 0.5,
        // so alpha = 0.75; alpha swings between 0.5 and 1.
        val pulse = Math.abs((Platform.now() % 1000) / 1000.toFloat() - 0.5f) * 2f
        arrowMc.alpha = if (compact) 1f else (0.5f + 0.5f * pulse)

        val t = (Platform.now() - timerStartedAt) % 4000
        if (fingerImage.isVisible) {
            // Progress p through a 4000 ms loop: press (scale 1.3), shrink to 1.0, slide from the
            // arrow's left end to its right end, grow back to 1.3, then hold. For p = 0.4 the
            // finger is (0.4 - 0.1) / 0.6 = half way along.
            var p = Math.abs(t.toFloat() / 4000)
            // Compact mode freezes the finger at the end of the slide, at about toX with scale 1.
            if (compact) p = 0.7f
            var scaleIntro = 1f
            var x = arrowMc.x - arrowMc.width / 2 + 20 * cm
            val toX = arrowMc.x + arrowMc.width / 2 + 20 * cm
            val y = arrowMc.y + arrowMc.height / 2
            val phase = p.toDouble()

            when {
                phase < 0.05 -> scaleIntro = 1.3f
                phase < 0.1 -> {
                    scaleIntro = 1.3f - (p - 0.05f) / 0.05f * 0.3f
                }
                phase < 0.7 -> {
                    x += (toX - x) * (p - 0.1f) / 0.6f
                }
                phase < 0.75 -> {
                    x = toX
                    scaleIntro = 1f + (p - 0.70f) / 0.05f * 0.3f
                }
                else -> {
                    x = toX
                    scaleIntro = 1.3f
                }
            }

            // Mirrors the path across the stage for right-to-left languages, matching the mirrored
            // arrow from start2.
            if (Localizer.isRtl) x = stageWidth - x
            fingerImage.x = x
            fingerImage.y = y
            fingerImage.scaleX = scale * scaleIntro * cm
            fingerImage.scaleY = scale * scaleIntro * cm
        }
    }

    private fun updateDescription() {
        val text = when (state) {
            1 -> Localizer.translate("Swipe the screen to see weather changes over time")
            2 -> Localizer.translate("And one more time")
            3 -> Localizer.translate("Press the 'LIVE' button to return to current time")
            else -> Localizer.translate("Watch weather with pleasure")
        }
        descriptionLabel.setText(text)
    }

    private fun layout() {
        val tutorialView = win.glView
        val hudContainer = tutorialView.screen
        val stage = tutorialView.stage
        val cm = stage.uiManager.dpiScale
        var y = 0
        val width = stage.width

        // Portrait whenever the stage is narrower than it is tall.
        val isVerticalLayout = if (stage.width < stage.height) {
            true
        } else {
            false
        }

        // Anchors the finger under the live button: the point (35 * cm, bottom of the button) is
        // converted from the button's parent space to the finger's parent space. A button without
        // a parent ends layout here.
        if (state == 3) {
            val liveButton = hudContainer.liveButtonController.liveButton
            val yOffset = 5 * cm

            fingerImage.isVisible = true
            if (fingerImage.isVisible) {
                liveButton.validate()
                val point = Vector2(35 * cm, liveButton.y + liveButton.height)
                val localBounds = liveButton.parent ?: return
                localBounds.localToGlobal(point, point)
                val fingerPoint = fingerImage.requireParent().globalToLocal(point)
                fingerImage.x = fingerPoint.toFloatArray()[0]
                fingerImage.y = fingerPoint.toFloatArray()[1] + yOffset
            }
        }

        descriptionLabel.validate()
        val label = descriptionLabel.orCreateLabel ?: throw IllegalStateException("Required value was null.".toString())
        // Width cap: with cm = 2 and a 500-wide stage, min(480, 600) = 480.
        label.setMaxWidth(minOf((stage.width - 10 * cm).toFloat(), (300 * cm).toFloat()))
        descriptionLabel.invalidate()
        descriptionLabel.validate()

        var x = 0
        // The label is centred above the bottom insets. In landscape it sits under the time bar
        // instead, offset by 25 * cm on phones or 45 * cm on tablets.
        if (state == 1 || state == 2) {
            x = (stage.width / 2 - descriptionLabel.width / 2).toInt()
            val bottomInsetY = hudContainer.bottomInsetBar
            val bottomHeightY = hudContainer.bottomInset
            var offsetY = bottomInsetY.height.toInt()
            if (!isVerticalLayout) {
                val timeBar = hudContainer.timeBarController.view
                if (BuildFlags.isPhone()) {
                    offsetY = (timeBar.y + timeBar.height).toInt() + (25 * cm).toInt()
                } else if (BuildFlags.isTablet()) {
                    offsetY = (timeBar.y + timeBar.height).toInt() + (45 * cm).toInt()
                }
            }
            val gap = (5 * cm).toInt()
            y = offsetY + bottomHeightY.toInt() + gap
            if (compact) {
                y -= gap
            }
        } else if (state == 3) {
            x = (fingerImage.x - fingerImage.pivotX * fingerImage.scale).toInt()
            y = (fingerImage.y + fingerImage.height + 5 * cm).toInt()
            if (!isVerticalLayout) {
                x = (fingerImage.x - fingerImage.pivotX * fingerImage.scale + fingerImage.width).toInt()
                y = fingerImage.y.toInt()
            }
        }

        if (state != 4) {
            y += (20 * cm).toInt()
            descriptionLabel.x = x.toFloat()
            descriptionLabel.y = y.toFloat()
        }

        closeButton.validate()
        // Places the close button over the label's top-right corner, overlapping it by a quarter
        // of its width and sticking out three quarters of its height above.
        closeButton.x = descriptionLabel.x + descriptionLabel.width - closeButton.width / 4
        closeButton.y = descriptionLabel.y - closeButton.height * 3 / 4.0f

        val arrowY = y + (descriptionLabel.height + 5 * cm).toInt()
        if (state == 1 || state == 2) {
            arrowMc.y = arrowY.toFloat()
            arrowMc.x = width / 2.0f
            // animateFinger reads the arrow position, so calling updateState here moves the finger
            // at once instead of on the next tick; it can also end the tutorial if the deadline
            // has passed.
            updateState()
        }
    }

    private fun resetDeadline() {
        // Each interaction grants 10 more seconds before the idle timeout in updateState.
        resetDeadlineTs = Platform.now() + 10_000L
    }

    /**
     * Moves to the live step: the finger loses its initial 30-degree tilt and the live button's up
     * skin is highlighted until resetSkin or finishHint.
     */
    private fun showFingerStep() {
        val hudContainer = win.glView.screen
        val cm = win.glView.stage.uiManager.dpiScale

        state = 3
        resetDeadline()

        fingerImage.rotation = 0f
        fingerImage.scaleX = scale * cm
        fingerImage.scaleY = scale * cm

        var liveButton = hudContainer.liveButtonController.liveButton
        (liveButton.getUpSkin() as AlphaSkin).highlight()

        updateDescription()
        layout()
    }

    /**
     * A second call is only logged; setup is skipped while state is nonzero, but after cleanup it
     * runs again and rebuilds every view.
     */
    fun start2() {
        if (started) {
            CrashlyticsFacade.logException(IllegalStateException("TutorialTimeSwipeController start() for the second time"))
        }
        started = true
        if (state != 0) {
            Log.info("TutorialTimeSwipeController is running")
            return
        }

        val view = win.glView
        val hudContainer = view.screen
        val stage = view.stage
        val cm = stage.uiManager.dpiScale

        scale = BoolCallback.getScale()
        // Sprites for the finger and arrow come from win.stage, which must be non-null here.
        val atlas = win.stage ?: throw IllegalStateException("Required value was null.".toString())

        fingerImage = atlas.createSprite("finger")
        fingerImage.pivotX = 72f
        fingerImage.pivotY = 7f
        fingerImage.rotation = (Math.PI / 6).toFloat()
        fingerImage.scaleX = scale * cm
        fingerImage.scaleY = scale * cm
        hudContainer.addChild(fingerImage)

        arrowMc = atlas.createSprite("swipe_arrow")
        arrowMc.pivotX = arrowMc.width / 2f
        arrowMc.scaleX = scale * cm
        if (Localizer.isRtl) {
            arrowMc.scaleX = -arrowMc.scaleX
        }
        arrowMc.scaleY = scale * cm
        hudContainer.addChild(arrowMc)

        descriptionLabel = PressButton().also {
            it.setAlphaKey("alpha")
            it.setColorKey("color")
            it.isInteractive = false
            it.fontStyle = stage.uiManager.requireRootControl().mediumFontStyle
            it.setLimits(hudContainer.hudReadConflict)
        }
        hudContainer.addChild(descriptionLabel)

        closeButton = PressButton().also {
            it.setName("close-button")
            it.initialize()
            it.minWidth = 50 * cm
            it.minHeight = 50 * cm
        }
        hudContainer.addChild(closeButton)

        closeButton.onClick.add(closeClicked)
        hudContainer.onAfterLayout.add(layoutRequested)

        // Subscriptions and state are set before the first layout, so layout sees state 1 and
        // positions the arrow and finger.
        state = 1
        hintStepIndex = 0
        updateDescription()
        resetDeadline()

        descriptionLabel.alpha = 0f
        descriptionLabel.animateAlpha(1f)

        val weatherGuide = view.screen
            .landscapeNest
            .controller

        weatherGuide.onDragStart.add(moved)
        weatherGuide.onDragEnd.add(swiped)

        val model = win.sceneModel.momentModel.moment
        model.onChange.add(momentChanged)
        Localizer.onChange.add(langChanged)

        layout()
        timerStartedAt = Platform.now()

        timer = GuideTimer(16)
        timer.onTick.add(timerTicked)
        updateState()
        // In compact mode the timer never runs, so there is no animation and no idle timeout until
        // finishHint starts it.
        if (!compact) {
            timer.start()
        }
    }

    fun stop() {
        cleanup()
    }

    fun setCompact(compactMode: Boolean) {
        compact = compactMode
    }

    private fun updateTextAndLayoutLater() {
        win.glThreadController.post {
            updateTextAndLayout()
        }
    }

    private fun updateTextAndLayout() {
        updateDescription()
        layout()
    }

    /**
     * Ends the tutorial successfully. The message shows, the label fades over 1000 ms, and the
     * timer is re-armed so its next tick, after 3000 ms, reaches cleanup through updateState.
     */
    private fun finishHint() {
        val hudContainer = win.glView.screen
        var liveButton = hudContainer.liveButtonController.liveButton
        (liveButton.getUpSkin() as AlphaSkin).unhighlight()
        fingerImage.requireParent().removeChild(fingerImage)

        finished = true
        state = 4
        hudContainer.showMessage(Localizer.translate("Watch weather with pleasure"))

        descriptionLabel.animateAlpha(0f)
        descriptionLabel.setAnimationDuration(1000)
        layout()

        timer.stop()
        timer.setDelay(3000)
        timer.start()
    }

    /**
     * Detaches the drag listeners and the arrow sprite; it is called only from states 1 or 2,
     * while the arrow is still attached.
     */
    private fun removeArrow() {
        val weatherGuide = win.glView.screen.landscapeNest.controller
        weatherGuide.onDragStart.remove(moved)
        weatherGuide.onDragEnd.remove(swiped)
        arrowMc.requireParent().removeChild(arrowMc)
    }

    private fun resetSkin() {
        val hudContainer = win.glView.screen
        val liveButton = hudContainer.liveButtonController.liveButton.getUpSkin() as AlphaSkin
        liveButton.unhighlight()
    }

    private fun cleanup() {
        // The previous state is kept to decide what to tear down: the arrow only exists in states
        // 1 and 2, and the highlight only in state 3.
        val previousState = state
        state = 0
        // Without start2 the lateinit views and timer are unset, and touching them would throw.
        if (!started) return

        timer.stop()
        timer.onTick.remove(timerTicked)

        val hudContainer = win.glView.screen
        hudContainer.onAfterLayout.remove(layoutRequested)

        if (previousState == 1 || previousState == 2) {
            removeArrow()
        }
        if (previousState == 3) {
            resetSkin()
        }

        // Null-safe removal, because finishHint or removeArrow may already have detached these
        // views.
        fingerImage.parent?.removeChild(fingerImage)
        descriptionLabel.parent?.removeChild(descriptionLabel)
        closeButton.onClick.remove(closeClicked)
        closeButton.parent?.removeChild(closeButton)

        val momentModel = win.sceneModel.momentModel.moment
        momentModel.onChange.remove(momentChanged)
        Localizer.onChange.remove(langChanged)
        // Fires on every cleanup after a start, whether the tutorial finished, timed out, was
        // closed or was stopped.
        eventDispatcher.dispatch(null)
    }

    companion object

    /**
     * A reminder run shows the tutorial in its compact, still form.
     */
    fun setReminder(value: Boolean) = setCompact(value)

    /**
     * Exposes the signal fired by cleanup; check isComplete and getStep to learn how it ended.
     */
    fun finishEvent(): MotionSignal<Any?> = eventDispatcher

    fun start() = start2()

    /**
     * True after the close button or the live step; an idle timeout leaves it false.
     */
    fun isComplete(): Boolean = finished

    /**
     * The phase the tutorial stopped at: 1 when the user stayed idle too long.
     */
    fun getStep(): Int = completedPhase
}
