package rs.lib.mp.ui

import app.ui.button.BaseController
import rs.lib.mp.gl.ui.AlphaSkin
import rs.lib.mp.pixi.Rectangle

/**
 * A bar that holds a slider over a plain background, an [AlphaSkin] whose colour and alpha the
 * bar's user sets.
 */
class SliderContainer(slider: BaseController) : UiComponent(slider) {
    init {
        setSkin(AlphaSkin(Rectangle()))
    }

    override fun update() {
        super.update()
        layoutBackground()
    }
}
