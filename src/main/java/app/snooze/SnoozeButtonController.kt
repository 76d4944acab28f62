/*
 * Pulses a button's scale on a 4000 ms cycle driven by a ticker. start subscribes to the button's
 * stage-added event and to the tick signal. The stage handler sets the filter mode on the skin and
 * label and centres the pivot. The tick listener first waits for the button to have a width and
 * records its bounds. After that it advances an elapsed counter and sets the scale. stop removes
 * the tick listener and zeroes rotation.
 */
package app.snooze

import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Rect2
import time.Ticker
import app.ui.button.PressButton
import kotlin.math.PI
import kotlin.math.cos

class SnoozeButtonController(private val ticker: Ticker, private val button: PressButton) {

    private var bounds: Rect2? = null
    private var elapsed = 0L

    /**
     * checkNotNull throws IllegalStateException if the button lacks a skin or label, so both must
     * exist before the button reaches the stage.
     */
    private fun onAddedToStage(value: Any?) {
        val blurFilter = checkNotNull(button.getNewSkin())
        blurFilter.filterMode = 4

        val label = checkNotNull(button.getLabel())
        label.filterMode = 4

        button.onAddedToStage.remove(::onAddedToStage)

        button.validate()

        button.pivotX = button.width / 2
        button.pivotY = button.height / 2
    }

    private val tickListener = object : EventListener<Long> {
        override fun onEvent(value: Long) {
            val stage = button.stage

            if (stage == null) {
                // button is not added to the stage
            } else {
                // Until the width is nonzero, elapsed is not advanced, so the cycle starts from
                // phase 0 once the button has a size.
                if (bounds == null) {
                    // waiting for the dimensions to be determined
                    if (button.width == 0f) {
                        return
                    }
                    bounds = Rect2()
                    val bounds = bounds!!
                    bounds.x = button.x
                    bounds.y = button.y
                    bounds.width = button.width
                    bounds.height = button.height
                }

                elapsed += ticker.delta

                val period = 4000L
                val phase = (elapsed % period) / period.toFloat()

                val k = 1.2f

                val duration = 0.3f
                val holdEnd = 0.35f

                // Zoom eases from 0 to 1 over the first 30% of the cycle and holds until 35%. It
                // then eases back over the remaining 65%. Example: phase 0.15 gives r 0.5, and
                // cos(1.5π) is 0, so zoom is 0.5.
                val zoom = if (phase < duration) {
                    // 1st half
                    val r = (phase / duration)

                    (cos((1 + r) * PI) / 2 + 0.5).toFloat()
                } else if (phase < holdEnd) {
                    // just keep max
                    1f
                } else {
                    // 2nd half
                    val r = (phase - holdEnd) / (1 - holdEnd)

                    // r reaches 1 at phase 1, so zoom ends at exactly 0.
                    1f - (cos((1 + r) * PI) / 2 + 0.5).toFloat()
                }.toFloat()

                // Maps zoom 0..1 onto scale 1..k, so zoom 0.5 gives 1.1 and the peak is 1.2.
                val factor = ((zoom * (k - 1)) + 1).toFloat()

                button.scaleX = factor
                button.scaleY = factor
            }
        }
    }

    fun start() {
        button.onAddedToStage.add(::onAddedToStage)

        ticker.onTick.add(tickListener)
    }

    fun stop() {
        ticker.onTick.remove(tickListener)
        button.rotation = 0f
    }

    companion object {
    }
}
