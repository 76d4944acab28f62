/*
 * Builds a horizontal strip with a restore button and a save button. The strip is shown while the
 * landscape controller has a running timer or an active transform, or either button is in state 2,
 * and only while `screen.getTime()` is 0. Each change of visibility goes through
 * `updateVisibility`, which slides the container between `visibleX` and `hiddenX` with
 * `setPanelX`. While the strip is shown, it also subscribes to the nest's change dispatcher and
 * pending changes. Restore animates the view back to a transform chosen by nest mode, save applies
 * the current mode, and both then cancel the detouch action.
 */
package app.tablet

import animation.TweenListener
import animation.Tween
import app.animation.props.ObjectProperties
import kotlin.math.min
import landscape2.LandscapeStage
import landscape3.Landscape
import landscape3.LandscapeNest
import landscape3.TouchScrollController
import layout.HorizontalLayout
import i18n.Localizer
import core.Log
import rs.lib.mp.event.Event
import rs.lib.mp.gl.ui.RsButton
import rs.lib.mp.pixi.Stage
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.ui.FlowContainer
import yo.lib.mp.model.landscape.LandscapeTransform

class EditButtonsPanel(private val screen: LandscapeHud) {
    /**
     * Holds the last computed visibility; `updateVisibility` returns early when it is unchanged,
     * so nest subscriptions are added or removed only on a real transition.
     */
    var panelVisible = false
        private set
    private var visibleX = 0
    private var hiddenX = 0
    private var tween: Tween? = null
    /**
     * Set by `requestVisibilityUpdate`; it is cleared only on the next transition, and that
     * transition snaps `container.isVisible` instead of sliding.
     */
    private var forceVisibilityUpdate = false
    /**
     * Starts as NaN, which equals no float, so the first `setPanelX` call is never skipped.
     */
    private var currentX = Float.NaN
    val container: FlowContainer
    private val restoreButton: RsButton
    private val saveButton: RsButton
    private val landscapeUpdater: (Any?) -> Unit
    private val tweenListener: TweenListener

    init {
        // The hit tester supplies both the root control whose font styles the buttons use and the
        // UI scale used for spacing and gaps.
        val hintTester = stage.hitTester
        val fontStyles = hintTester.requireRootControl()
        val uiScale = hintTester.scale
        Localizer.onChange.add(::onLocaleChange)
        // These subscriptions, and the button ones below, are removed again in `attachListeners`.
        landscapeController.onTransformChange.add(::onPanStateChange)
        container = FlowContainer(HorizontalLayout().apply { setSpacing(4 * uiScale) })
        restoreButton = RsButton().apply {
            isInteractive = true
            initialize()
            fontStyle = fontStyles.mediumFontStyle
            setLimits(screen.hudReadConflict)
            setSkinAlign(0)
            setGap(2 * uiScale)
            setNewSkin(LandscapeStage.getInstance().uiAtlas.createSprite("undo"))
            clicked.add(this@EditButtonsPanel::onRestoreAction)
            stateChanged.add(this@EditButtonsPanel::onButtonStateChange)
            setText(Localizer.get("Restore view"))
            container.addChild(this)
        }
        saveButton = RsButton().apply {
            isInteractive = true
            name = "action-button"
            initialize()
            fontStyle = fontStyles.mediumFontStyle
            setLimits(screen.hudReadConflict)
            setSkinAlign(0)
            setGap(2 * uiScale)
            clicked.add(this@EditButtonsPanel::onSaveAction)
            stateChanged.add(this@EditButtonsPanel::onButtonStateChange)
            setText(Localizer.get("Save"))
            container.addChild(this)
        }
        // Kept in a field so the same function instance is added to and removed from
        // `pendingChanges`; a new lambda would not match the registered one.
        landscapeUpdater = { landscapeController.cancelDetouchAction() }
        // The container becomes visible when a slide starts and takes `panelVisible` when it ends,
        // so a hiding slide stays visible until it reaches `hiddenX`.
        tweenListener = object : TweenListener {
            override fun onAnimationRepeat(animation: Tween) {
            }

            override fun onAnimationCancel(animation: Tween) {
            }

            override fun onAnimationEnd(animation: Tween) {
                container.isVisible = panelVisible
            }

            override fun onAnimationStart(animation: Tween) {
                container.isVisible = true
            }
        }
        updateVisibility()
    }

    private fun setPanelX(panelX: Float) {
        if (currentX == panelX) {
            return
        }
        currentX = panelX
        // The first call creates the tween and sets `x` directly. Later calls retarget it,
        // stopping a running slide and restarting it toward the new value over 500 ms. For
        // example, `setPanelX(-200)` places the strip at -200, then showing it slides it to
        // `visibleX`.
        if (tween == null) {
            // The first placement is immediate, later ones are animated.
            tween = ObjectProperties.createTween(container).apply {
                setDuration(500L)
                container.x = panelX
                addListener(tweenListener)
            }
        } else {
            val tween = tween!!
            tween.target = panelX
            if (tween.isRunning) {
                tween.stop()
            }
            tween.start()
        }
    }

    private fun updateVisibility() {
        // Example: timer stopped, transform active and `getTime()` 0 gives true; the same state
        // with `getTime()` 1 gives false.
        val isVisible = (landscapeController.isTimerRunning ||
                landscapeController.transformActive ||
                restoreButton.getState() == 2 ||
                saveButton.getState() == 2) &&
                screen.getTime() == 0
        if (panelVisible == isVisible) {
            return
        }
        panelVisible = isVisible
        screen.invalidateLayout()
        // The subscriptions are made on `screen.landscapeController.nest`, while `attachListeners`
        // removes them from `model`.
        val nest = screen.landscapeController.nest
        if (isVisible) {
            nest.changeDispatcher.add(::onLandscapeSwitch)
            nest.pendingChanges.addCallback(landscapeUpdater)
        } else {
            nest.changeDispatcher.remove(::onLandscapeSwitch)
            nest.pendingChanges.removeCallback(landscapeUpdater)
        }
        // The save button is hidden in "manifest" mode; this is re-evaluated on each transition
        // only.
        saveButton.isVisible = nest.mode != "manifest"
        if (forceVisibilityUpdate) {
            forceVisibilityUpdate = false
            container.isVisible = isVisible
            return
        }
        if (isVisible) {
            // It is shown.
            if (container.parent != null) {
                setPanelX(visibleX.toFloat())
            }
        } else {
            // Hide panel.
            setPanelX(hiddenX.toFloat())
        }
    }

    /**
     * Re-reads the localized texts and validates each button so its size matches the new text.
     */
    private fun resetButtons() {
        restoreButton.setText(Localizer.get("Restore view"))
        restoreButton.validate()
        saveButton.setText(Localizer.get("Save"))
        saveButton.validate()
    }

    private val stage: Stage
        get() = model.requireStage()
    private val threadController: ThreadController
        get() = model.threadController
    private val landscapeController: TouchScrollController
        get() = model.controller
    private fun onButtonStateChange(button: Any?) {
        val pressButton = button as RsButton
        // Only a change into state 1 triggers recomputation; other states are ignored here.
        if (pressButton.getState() == 1) {
            updateVisibility()
        }
    }

    private fun onLandscapeSwitch(event: Any?) {
        landscapeController.cancelDetouchAction()
    }

    private fun onLocaleChange(value: Any?) {
        // Posted to the thread controller so the buttons are changed on that thread.
        threadController.post { resetButtons() }
    }

    private fun onPanStateChange(value: Any?) {
        updateVisibility()
    }

    private fun onRestoreAction(button: Any?) {
        val view = landscape.model
        val orientationCode = landscape.requireStage().getOrientation()
        // The default transform is used unless a mode overrides it. In "manifest" mode the
        // landscape is fitted: with width 1000 over `landscapeWidth` 2000 and height 800 over
        // `height2` 1000, scale is min(0.5, 0.8) = 0.5, with pan at 0,0. In "none" mode the
        // orientation's transform is used, if it has one.
        var t = view.defaultTransform
        if (model.mode == "manifest") {
            t = LandscapeTransform().also {
                it.scale = min(model.width / landscape.model.landscapeWidth, model.height / landscape.model.height2)
                it.pan.values[0] = 0f
                it.pan.values[1] = 0f
            }
        } else if (model.mode == "none") {
            t = (landscape.requiredInfo.getOrientationInfo(orientationCode).transform) ?: t
        }
        // If no transform is found, nothing animates, but the detouch action is still cancelled.
        t?.let { transform ->
            view.startAnimation(transform) {
                // Runs after the animation, committing the result for the current mode.
                if (model.mode == "info") {
                    model.applyInfoTransform(orientationCode, null)
                }
                if (model.mode == "manifest") {
                    model.applyManifestTransform(orientationCode, transform)
                }
            }
        }
        landscapeController.cancelDetouchAction()
    }

    private fun onSaveAction(button: Any?) {
        Log.i("save")
        model.applyCurrentMode()
        landscapeController.cancelDetouchAction()
    }

    fun requestVisibilityUpdate() {
        forceVisibilityUpdate = true
        updateVisibility()
    }

    /**
     * The new position is stored in every case, but the strip moves only while hidden; otherwise
     * it is used on the next hide.
     */
    fun setHiddenX(x: Int) {
        if (hiddenX == x) {
            return
        }
        hiddenX = x
        if (!panelVisible) {
            setPanelX(x.toFloat())
        }
    }

    /**
     * The strip moves only while shown; otherwise the value waits for the next show.
     */
    fun setVisibleX(x: Int) {
        if (visibleX == x) {
            return
        }
        visibleX = x
        if (panelVisible) {
            setPanelX(x.toFloat())
        }
    }

    /**
     * Removes the handlers registered in `init` and stops any running slide.
     */
    fun attachListeners() {
        restoreButton.clicked.remove(::onRestoreAction)
        restoreButton.stateChanged.remove(::onButtonStateChange)
        saveButton.clicked.remove(::onSaveAction)
        saveButton.stateChanged.remove(::onButtonStateChange)
        Localizer.onChange.remove(::onLocaleChange)
        landscapeController.onTransformChange.remove(::onPanStateChange)
        // The dispatcher and pending-change removals are guarded by `hasListener`, since they
        // exist only while the strip is shown.
        if (model.changeDispatcher.hasListener(::onLandscapeSwitch)) {
            model.changeDispatcher.remove(::onLandscapeSwitch)
        }
        if (model.pendingChanges.hasListener(landscapeUpdater)) {
            model.pendingChanges.removeCallback(landscapeUpdater)
        }
        tween?.stop()
    }

    val landscape: Landscape
        get() = model.landscape
    val model: LandscapeNest
        get() = screen.landscapeNest

    companion object
}
