package waitscreen

import app.ui.button.ProgressBar
import graphics.sprite.TextField

/**
 * A wait screen page with its status text above the progress bar; shown while attached.
 */
abstract class WaitPage(screen: WaitScreen) : WaitScreenView(screen) {
    val statusText: TextField
        get() = indicator

    val button: ProgressBar
        get() = progressBar

    protected open fun onShow() {}

    protected open fun onHide() {}

    override fun onAttach() {
        onShow()
    }

    override fun onDetach() {
        onHide()
    }
}
