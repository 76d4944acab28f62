/*
 * Animates a button with a periodic wobble driven by a ticker. start subscribes to the button's
 * stage-added event and to the ticker's tick signal. The stage handler centres the pivot once.
 * Each tick on a stage advances an elapsed counter and sets the rotation. stop removes the tick
 * listener and resets rotation to zero.
 */
package app.snooze

import rs.lib.mp.event.EventListener
import time.Ticker
import app.ui.button.PressButton
import kotlin.math.PI

class DismissButtonController(private val ticker: Ticker, private val button: PressButton) {
    private var elapsed = 0L

    /**
     * The handler removes itself so the pivot setup runs once; validate comes before reading width
     * and height so the pivot sits at the true centre and rotation turns around it.
     */
    private fun onAddedToStage(value: Any?) {
        button.onAddedToStage.remove(::onAddedToStage)

        button.validate()

        button.pivotX = button.width / 2
        button.pivotY = button.height / 2
    }

    fun start() {
        button.onAddedToStage.add(::onAddedToStage)

        ticker.onTick.add(tickListener)
    }

    fun stop() {
        ticker.onTick.remove(tickListener)
        button.rotation = 0f
    }


    private val tickListener = object : EventListener<Long> {
        override fun onEvent(value: Long) {
            val stage = button.stage

            if (stage == null) {
                // button is not added to the stage
            } else {
                // Time only accumulates while the button is on a stage, so the animation pauses
                // off stage rather than jumping ahead.
                elapsed += ticker.delta

                val period = 3000L
                val phase = (elapsed % period) / period.toFloat()
                val periodIndex = (elapsed / period.toFloat()).toLong()
                val count = 1
                val maxAngle = 15
                val k = 20
                val wobbleThreshold = 0.2f
                // only the first 20% of each period is animated
                if (phase <= wobbleThreshold) {
                    // let's start wiggling
                    val r = phase / wobbleThreshold

                    // every 10th period makes a full turn instead of wiggling
                    val angle = if (periodIndex % 10 == 9L) {
                        (r * count * 360).toDouble()
                    } else {
                        // Example: elapsed 300 gives phase 0.1 and r 0.5, so sin(10) * 15 is about
                        // -8.2 degrees; r runs 0 to 1 over 600 ms.
                        kotlin.math.sin((r * k).toDouble()) * maxAngle
                    }

                    val angleInRadians = (PI * angle / 180.0f).toFloat()

                    button.rotation = angleInRadians
                } else {
                    button.rotation = 0f
                }
            }
        }
    }

    companion object {
    }
}
