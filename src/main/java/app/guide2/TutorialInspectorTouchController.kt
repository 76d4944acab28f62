/*
 * Runs an on-screen hint: a finger image points at the inspector folder's header bar, a label sits
 * below the HUD, and a timer pulses the folder's alpha. start() wires listeners on the moment, the
 * header bar, the stage and the wait screen, then setUpViews() builds the views. The finger shows
 * only while the bar is shown, the folder is not busy, it is not night and the wait screen is
 * hidden. Tapping the bar logs completion and posts the saved flag to the UI thread. It then
 * removes every listener and view and dispatches finishEvent.
 */
package app.guide2

import app.services.AnalyticsFacade
import app.services.CrashlyticsFacade
import app.ui.button.PressButton
import app.tablet.InspectorFolder
import window.AppWindow
import geom.Vector2
import i18n.Localizer
import core.Platform
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObject
import app.time.GuideTimer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions
import kotlin.math.PI
import kotlin.math.absoluteValue
import kotlin.math.min

class TutorialInspectorTouchController(private val window: AppWindow) {
    /**
     * Dispatched at the end of removeListeners(), which only a header bar tap reaches.
     */
    val finishEvent = Signal()
    private lateinit var fingerImage: DisplayObject
    private lateinit var descriptionLabel: PressButton
    private var fingerScale: Float = 0f
    private lateinit var inspectorFolder: InspectorFolder
    private lateinit var indicator: InspectorFolder.HeaderBar
    private lateinit var timer: GuideTimer
    private var started = false

    private val momentListener = ObjectEventListener<Any?> {
        updateVisibility()
    }

    private val layoutListener = ObjectEventListener<Any?> {
        updateFingerPosition()
    }

    private val inspectorListener = ObjectEventListener<Any?> {
        updateFingerPosition()
    }

    private val visibilityListener = ObjectEventListener<Any?> {
        updateVisibility()
    }

    private val inspectorTapListener = ObjectEventListener<Any?> {
        finishTutorial()
    }

    private val indicatorListener = ObjectEventListener<Any?> {
        updateFingerPosition()
    }

    private val weatherListener = ObjectEventListener<Any?> {
        updateVisibility()
    }

    private val pulseListener = ObjectEventListener<Any?> {
        // t sweeps from -0.4 to 0.4 each second, so alpha falls from 1.0 to 0.2 and back. At 0 ms
        // t=-0.4 gives 1.0, at 250 ms t=-0.2 gives 0.6, and at 500 ms t=0 gives 0.2.
        val t = ((Platform.getTime() % 1000L) / 1000f - .5f) * .8f
        val alpha = .2f + 2 * t.absoluteValue
        inspectorFolder.setAlpha(alpha)
    }

    private fun markInspectorComplete() {
        GeneralOptions.setTutorialInspectorComplete(true)
        YoModel.options.apply()
    }

    private fun finishTutorial() {
        AnalyticsFacade.logEvent("tut_inspector_touch_done", null)
        // Saving the complete flag is deferred to the UI thread, while the teardown below runs at
        // once on the current thread.
        Platform.uiThread().post { markInspectorComplete() }

        removeListeners()
    }

    private fun removeListeners() {
        timer.stop()
        timer.event.remove(pulseListener)
        // Alpha is restored because stopping the timer can leave the folder partly faded.
        inspectorFolder.setAlpha(1f)

        val weather = window.sceneModel.momentModel
        val moment = weather.moment
        inspectorFolder.headerBar.clicked.remove(inspectorTapListener)
        moment.onChange.remove(momentListener)

        val glView = window.glView
        val stage = glView.stage
        val screen = glView.screen

        screen.onAfterLayout.remove(layoutListener)
        indicator.clicked.remove(inspectorListener)
        indicator.onVisibilityChange.remove(visibilityListener)
        stage.onResize.remove(indicatorListener)

        glView.waitScreenController.screen.onShowChange.remove(weatherListener)

        if (fingerImage.parent != null) {
            stage.removeChild(fingerImage)
        }
        // The label was added to the screen, not the stage, so it is removed from whatever parent
        // it currently has.
        if (descriptionLabel.parent != null) {
            descriptionLabel.requireParent().removeChild(descriptionLabel)
        }

        finishEvent.dispatch()
    }

    private fun updateFingerPosition() {
        // Positioning is skipped while the finger is hidden or the header bar is detached;
        // updateVisibility() repositions the finger when it becomes visible again.
        if (!fingerImage.isVisible) return

        if (indicator.parent == null){
            return
        }

        val glView = window.glView
        val stage = glView.stage
        val screen = glView.screen

        val scale = stage.hitTester.scale

        indicator.update()
        // The anchor is the header bar's bottom-left corner, or bottom-right in right-to-left
        // layouts, 2 scaled pixels below it. It is converted from the bar's parent space through
        // global space into the finger's parent space.
        val x = if (Localizer.isRtl) indicator.x + indicator.width else indicator.x
        val p = Vector2(x, indicator.y + indicator.height + 2 * scale)
        indicator.requireParent().localToGlobal(p,p)
        fingerImage.requireParent().globalToLocal(p, p)
        fingerImage.x = p.toArray()[0]
        fingerImage.y = p.toArray()[1]
        // Tilted 45 degrees, mirrored to -45 degrees in right-to-left layouts.
        fingerImage.rotation = if (Localizer.isRtl) -PI.toFloat() / 4 else PI.toFloat() / 4

        // The label is validated, given a maximum width, then invalidated and validated again so
        // its width reflects the new limit before centering. For a 400-wide stage at scale 2 the
        // limit is min(380, 600) = 380.
        descriptionLabel.validate()
        descriptionLabel.orCreateLabel.setMaxWidth(min(stage.width - 10 * scale, 300 * scale))
        descriptionLabel.invalidate()
        descriptionLabel.validate()
        val labelX = (stage.width / 2 - descriptionLabel.width / 2).toInt()
        // Y is the HUD height plus two separately truncated offsets. With HUD height 100 and scale
        // 2 it is 150 + 100 = 250.
        val labelY = (screen.hud.height + 25 * scale).toInt() + (50 * scale).toInt()
        descriptionLabel.x = labelX.toFloat()
        descriptionLabel.y = labelY.toFloat()
    }

    private fun updateVisibility() {
        val weather = window.sceneModel.momentModel
        val moment = weather.moment
        val glView = window.glView
        val screen = glView.screen
        val waitScreenController = glView.waitScreenController
        val inspectorFolderController = screen.inspectorFolderController
        // This local folder shadows the field; the alpha reset below targets the field explicitly
        // through this.
        val inspectorFolder = inspectorFolderController.folder

        val visible = indicator.isShown()
                && !inspectorFolder.isBusy
                && !weather.astro.isNight
                && !waitScreenController.screen.isVisible
        // Events that do not change visibility return here, skipping repositioning and timer
        // toggling.
        if (fingerImage.isVisible == visible) return
        fingerImage.isVisible = visible
        descriptionLabel.isVisible = visible

        updateFingerPosition()
        // The pulse timer runs only while the hint is visible. When the hint is hidden, the folder
        // is set back to full opacity.
        timer.setActive(visible)
        if (!visible) {
            this.inspectorFolder.setAlpha(1f)
        }
    }

    fun start() {
        // A repeat call is only reported; execution continues.
        if (started) CrashlyticsFacade.recordException(IllegalStateException("TutorialInspectorTouchController.start() for the second time"))
        started = true
        AnalyticsFacade.logEvent("tut_inspector_touch_start", null)

        val glView = window.glView
        val screen = glView.screen

        // indicator, inspectorFolder and timer must be set before setUpViews(), whose update calls
        // read all three.
        indicator = screen.inspectorFolderController.folder.headerBar

        val weather = window.sceneModel.momentModel
        weather.moment.onChange.add(momentListener)
        inspectorFolder = screen.inspectorFolderController.folder
        inspectorFolder.headerBar.clicked.add(inspectorTapListener)

        timer = GuideTimer(16)
        timer.event.add(pulseListener)
        timer.start()

        setUpViews()
    }

    private fun setUpViews() {
        val glView = window.glView
        val screen = glView.screen
        val stage = glView.stage

        val hitTester = stage.hitTester
        val scale = hitTester.scale
        fingerScale = BoolCallback.getScale()

        // fingerImage is created and added to the stage before the first updateFingerPosition(),
        // which reads it.
        fingerImage = checkNotNull(window.stage).requireRegion("finger")
        fingerImage.pivotX = 72f
        fingerImage.pivotY = 0f
        fingerImage.scaleX = fingerScale * scale
        fingerImage.scaleY = fingerScale * scale
        stage.addChild(fingerImage)

        descriptionLabel = PressButton()
        descriptionLabel.setAlphaKey("alpha")
        descriptionLabel.setColorKey("color")
        descriptionLabel.isInteractive = false
        val fontStyle = hitTester.requireRootControl().mediumFontStyle
        descriptionLabel.fontStyle = fontStyle
        descriptionLabel.setLimits(screen.hudReadConflict)
        screen.addChild(descriptionLabel)
        val label = Localizer.localize("Tap the temperature to reveal weather information")
        descriptionLabel.setText(label)

        // Listeners are attached only after both views exist, because each handler touches them.
        stage.onResize.add(indicatorListener)
        updateFingerPosition()

        screen.onAfterLayout.add(layoutListener)
        indicator.clicked.add(inspectorListener)
        indicator.onVisibilityChange.add(visibilityListener)
        glView.waitScreenController.screen.onShowChange.add(weatherListener)

        updateVisibility()
    }
}
