package guide

import app.ui.button.PressButton
import core.Platform
import i18n.Localizer
import rs.lib.mp.event.Signal
import window.AppWindow
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.UiOptions
import kotlin.math.min

/**
 * The tutorial that teaches swiping the HUD of [win] away and back: a hint tells to swipe up while
 * the HUD shows and down while it is hidden. Once both swipes were done and the HUD shows again the
 * tutorial is complete: the option is saved and [events] fires.
 */
class TutorialMomentTouchController(private val win: AppWindow) {
    /**
     * The HUD page the tutorial points at.
     */
    var hudIndex = 0

    val events = Signal()

    private var started = false

    private var hint: PressButton? = null

    private val optionsListener: (Any?) -> Unit = { win.glThreadController.post { checkHud() } }

    fun start() {
        check(!started) { "Already started" }
        started = true
        YoModel.options.onChange.add(optionsListener)
        checkHud()
    }

    fun dispose() {
        if (!started) return
        started = false
        YoModel.options.onChange.remove(optionsListener)
        hint?.let { it.parent?.removeChild(it) }
        hint = null
    }

    private fun checkHud() {
        if (!started || win.isDisposed) return
        val visible = UiOptions.hud.isVisible
        if (!visible || !GeneralOptions.wasHudSwipedUp || !GeneralOptions.wasHudSwipedDown) {
            showHint(if (visible) "Swipe up to hide weather information"
                else "Swipe down to reveal weather information")
            return
        }
        dispose()
        Platform.getMainThreadController().post {
            GeneralOptions.isTutorialSwipeDownComplete = true
            YoModel.options.apply()
        }
        events.dispatch()
    }

    private fun showHint(text: String) {
        val screen = win.glView.screen
        val stage = win.glView.stage
        val scale = stage.hitTester.scale
        val hint = hint ?: PressButton().also {
            it.setAlphaKey("alpha")
            it.setColorKey("color")
            it.isInteractive = false
            it.fontStyle = stage.hitTester.requireRootControl().mediumFontStyle
            it.setLimits(screen.hudReadConflict)
            screen.addChild(it)
            hint = it
        }
        hint.setText(Localizer.localize(text))
        hint.orCreateLabel.setMaxWidth(min(stage.width - 10 * scale, 300 * scale))
        hint.invalidate()
        hint.validate()
        // Centred 75 scaled pixels below the HUD.
        hint.x = (stage.width / 2 - hint.width / 2).toInt().toFloat()
        hint.y = (screen.hud.height + 75 * scale).toInt().toFloat()
    }
}
