package guide

import rs.lib.mp.event.Signal
import window.AppWindow
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.UiOptions

/**
 * The tutorial that teaches swiping the hidden HUD back down. Once the HUD of [win] is visible
 * again the tutorial is complete: the option is saved and [events] fires.
 */
class TutorialMomentTouchController(private val win: AppWindow) {
    /**
     * The HUD page the tutorial points at.
     */
    var hudIndex = 0

    val events = Signal()

    private var started = false

    private val optionsListener: (Any?) -> Unit = { checkHud() }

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
    }

    private fun checkHud() {
        if (!started || win.isDisposed || !UiOptions.hud.isVisible) return
        dispose()
        GeneralOptions.isTutorialSwipeDownComplete = true
        YoModel.options.apply()
        events.dispatch()
    }
}
