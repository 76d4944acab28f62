/*
 * Calls are expected in order: onTouchStart, onTouchMove for each move, onTouchEnd, then
 * startInertia; a new touch start halts a running glide. The touch methods and the frame steps
 * share velocity, and the tick listener is attached only while running is true.
 */
package rs.lib.mp.ui

import android.os.SystemClock
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.pixi.Stage
import kotlin.math.abs
import kotlin.math.pow

/**
 * Measures the horizontal speed of a drag; after [startInertia] it keeps scrolling on the stage's
 * frames with that speed decaying, and [signal] gets each frame's x offset.
 */
class InertiaScrollHelper {
    class ScrollEvent(val offset: Float)

    val signal = MotionSignal<ScrollEvent>()

    private val ticker = Stage.current().ticker
    private var lastX = 0f
    private var lastTime = 0L

    /**
     * Pixels per ms.
     */
    private var velocity = 0f
    private var running = false

    private val tickListener = object : ObjectEventListener<Long> {
        override fun onEvent(value: Long) {
            step(ticker.delta)
        }
    }

    fun onTouchStart(e: RsEvent) {
        stop()
        lastX = e.x
        lastTime = SystemClock.uptimeMillis()
    }

    fun onTouchMove(e: RsEvent) {
        val now = SystemClock.uptimeMillis()
        val dt = now - lastTime
        // Skips a move in the same millisecond, which would divide by zero.
        if (dt <= 0) return
        // Smooths the speed: 30 px in 10 ms gives 3, and with 0.5 before, 0.8 × 3 + 0.2 × 0.5 =
        // 2.5 px/ms.
        velocity = 0.8f * ((e.x - lastX) / dt) + 0.2f * velocity
        lastX = e.x
        lastTime = now
    }

    /**
     * A finger that rested before lifting leaves no speed.
     */
    fun onTouchEnd() {
        if (SystemClock.uptimeMillis() - lastTime > REST_MS) velocity = 0f
    }

    fun startInertia() {
        // Keeps the listener from being added twice and a near-still drag from gliding.
        if (running || abs(velocity) < MIN_VELOCITY) return
        running = true
        ticker.onTick.add(tickListener)
    }

    private fun step(dt: Long) {
        if (dt <= 0) return
        val offset = velocity * dt
        // Decay follows elapsed time, not frame count: 16 ms multiplies by 0.95, 32 ms by 0.9025.
        velocity *= FRICTION.pow(dt / 16f)
        signal.dispatch(ScrollEvent(offset))
        if (abs(velocity) < MIN_VELOCITY) stop()
    }

    fun stop() {
        velocity = 0f
        // The speed is cleared even when no glide runs.
        if (!running) return
        running = false
        ticker.onTick.remove(tickListener)
    }

    fun cancel() {
        stop()
    }

    fun dispose() {
        stop()
        signal.removeAll()
    }

    private companion object {
        const val FRICTION = 0.95f
        const val MIN_VELOCITY = 0.02f
        const val REST_MS = 100L
    }
}
