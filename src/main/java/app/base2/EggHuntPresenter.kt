/*
 * Shows the atlas's "egg" sprite only while animating: setAnimating(true) shows it and hooks a
 * tick listener that rocks it, and false hides it, sets it upright and unhooks the listener.
 */
package app.base2

import landscape2.LandscapeStage
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Sprite2
import kotlin.math.PI
import kotlin.math.sin

/**
 * The badge's egg that rocks on the renderer's frames while animating; it shows only then.
 */
class EggHuntPresenter(private val renderer: MpPixiRenderer) {
    private val sprite = Sprite2(LandscapeStage.getInstance().getAtlas().getTexture("egg")).also { it.isVisible = false }
    private var animating = false

    /**
     * The angle follows the ticker's time rather than frame count: a one-second sine of up to 0.3
     * radians, so at 250 ms it is 0.3.
     */
    private val tickListener: (Long) -> Unit = {
        sprite.rotation = 0.3f * sin(2 * PI * renderer.ticker.time / 1000.0).toFloat()
    }

    fun getSprite(): Sprite2 = sprite

    fun setAnimating(value: Boolean) {
        if (animating == value) return
        animating = value
        sprite.isVisible = value
        sprite.rotation = 0f
        if (value) renderer.ticker.onTick.add(tickListener) else renderer.ticker.onTick.remove(tickListener)
    }
}
