package rs.lib.mp.pixi

import app.animation.props.ObjectProperties

/**
 * Fades a container for its screen's state: mode 1 (the screen is loading) hides it, mode 2 shows
 * it. While the screen is off stage the alpha is set at once.
 */
class FlowContainerLayout(private val container: DisplayObject) {
    private val fade = ObjectProperties.alphaProperty(container)
    private var screen: DisplayObject? = null
    private var mode = 2

    fun setScreen(value: DisplayObject) {
        screen = value
    }

    fun setMode(value: Int) {
        mode = value
    }

    fun start() {
        val alpha = if (mode == 1) 0f else 1f
        if (screen?.isOnStage != true) {
            cancel()
            container.alpha = alpha
            return
        }
        fade.target = alpha
        fade.start()
    }

    fun isRunning(): Boolean = fade.isRunning

    fun cancel() {
        fade.stop()
    }
}
