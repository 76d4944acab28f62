/*
 * Pulses the tint of an idea-bulb sprite while the bulb is subscribed to a shared Ticker; enabling
 * subscribes the listener and shows the bulb, and disabling unsubscribes it and hides the bulb.
 */
package app.base2

import color.ColorTransforms
import landscape2.LandscapeStage
import core.Platform
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.Sprite2
import time.Ticker
import kotlin.math.abs

class IdeaBulbWidget(private val ticker: Ticker) {
    /**
     * Set to STATE_BLINKING_START in init and not changed afterwards, so the tick listener always
     * applies the tint.
     */
    private var state = 1
    private var enabled = true
    val bulb: Sprite2
    private val tickListener: ObjectEventListener<Any?>

    init {
        val atlas = LandscapeStage.getInstance().uiAtlas
        bulb = Sprite2(atlas.getTexture("idea-bulb"))
        bulb.setColorLight(COLOR_LIGHT)
        state = STATE_BLINKING_START
        tickListener = ObjectEventListener<Any?> {
            if (state == STATE_BLINKING_START) {
                val period = 2000.toLong()
                // t runs over [-0.5, 0.5) every 2000 Platform.now() units, and 0.7*|t|+0.2 maps it
                // to 0.2..0.55: for example, now%2000 = 0 gives 0.55 and 1000 gives 0.2, so the
                // tint fades and returns once per period.
                var t = (Platform.now() % period/period.toFloat() - 0.5)
                t = 0.7f * abs(t) + 0.2f
                val colorTransform = bulb.requestColorTransform()
                ColorTransforms.tint(colorTransform, COLOR_LIGHT, t.toFloat())
                bulb.applyColorTransform()
            }

        }
        // The bulb starts enabled, which matches this initial subscription.
        subscribeTicker()
    }

    fun setEnabled(enabled: Boolean) {
        // Returning early on an unchanged value keeps this method from subscribing the listener
        // twice.
        if (this.enabled == enabled) return
        this.enabled = enabled
        if (enabled) subscribeTicker() else unsubscribeTicker()
        bulb.isVisible = enabled
        // Calls the listener directly so the tint is refreshed at once instead of waiting for the
        // next tick.
        tickListener.onEvent(0L)
    }

    private fun subscribeTicker() {
        ticker.onTick.add(tickListener)
    }

    private fun unsubscribeTicker() {
        ticker.onTick.remove(tickListener)
    }

    companion object {
        private const val COLOR_LIGHT = 0x1577C3
        private const val STATE_BLINKING_START = 2
    }
}
