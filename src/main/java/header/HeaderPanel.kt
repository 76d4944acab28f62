package header

import app.time.GuideTimer
import graphics.sprite.TextLabelFactory
import rs.lib.mp.pixi.DisplayContainer

/**
 * A line of text at the top of [overlay], centred, that goes away by itself after five seconds.
 */
class HeaderPanel(private val overlay: DisplayContainer) {
    private val label = TextLabelFactory.create(overlay.requireStage().getUiManager().requireRootControl().mediumFontStyle)

    fun setText(value: String) {
        label.setText(value)
    }

    fun show() {
        label.x = (overlay.requireStage().width - label.width) / 2
        label.y = label.height
        overlay.addChild(label)
        val timer = GuideTimer(5000L, 1)
        // An overlay disposed meanwhile (the app left) has dropped the line already.
        timer.onTick.add { if (label.parent === overlay) overlay.removeChild(label) }
        timer.start()
    }
}
