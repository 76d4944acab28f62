package header

import app.ui.button.ControlManager

/**
 * Hands the stage's theme changes on to the header, which takes its colours from the theme.
 */
class EventDispatcher(private val header: HeaderView) {
    private var uiManager: ControlManager? = null
    private val themeListener: (Any?) -> Unit = { header.invalidate() }

    fun initialize() {
        val uiManager = header.screen.requireStage().uiManager
        uiManager.onChange.add(themeListener)
        this.uiManager = uiManager
    }

    fun dispose() {
        uiManager?.onChange?.remove(themeListener)
        uiManager = null
    }
}
