package script

import time.Ticker

/**
 * Waits timeoutMs of frame time on a ticker, then finishes; paused frames do not count. A
 * repeating one starts the wait again instead, telling its [listener] each time.
 */
class WalkAction(private var timeoutMs: Long = 0L) : Script() {
    private var ticker: Ticker? = null
    private var elapsed = 0L
    private var repeat = false

    private val tickListener: (Long) -> Unit = {
        if (isRunning) {
            elapsed += checkNotNull(ticker).deltaMs
            if (elapsed >= timeoutMs) {
                if (repeat) {
                    elapsed = 0L
                    listener?.onFinish(this)
                } else {
                    finish()
                }
            }
        }
    }

    fun setTicker(value: Ticker) {
        ticker = value
    }

    override fun onStart() {
        elapsed = 0L
        checkNotNull(ticker).onTick.add(tickListener)
    }

    override fun onStop() {
        ticker?.onTick?.remove(tickListener)
    }

    override fun onCancel() {
        ticker?.onTick?.remove(tickListener)
    }

    fun setDelay(value: Long) {
        timeoutMs = value
    }

    fun setRepeat(value: Boolean) {
        repeat = value
    }
}
