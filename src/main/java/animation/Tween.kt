package animation

/**
 * Moves a value from where it is to [target] over [duration] ms, shaped by the ease. The value
 * advances with the frame time that [Tweens.tick] hands to every running tween.
 */
abstract class Tween {
    var target = 0f
    private var from = 0f
    private var duration = 300L
    private var ease: (Float) -> Float = Tweens.linear
    private var startTime = -1L
    private val listeners = ArrayList<TweenListener>()
    var isRunning = false
        private set

    protected abstract fun getValue(): Float
    protected abstract fun setValue(value: Float)

    fun setDuration(value: Long) {
        duration = value
    }

    fun getDuration(): Long = duration

    fun setEase(value: (Float) -> Float) {
        ease = value
    }

    fun addListener(listener: TweenListener) {
        listeners.add(listener)
    }

    fun clear() {
        listeners.clear()
    }

    /**
     * Starts from the current value at the next frame.
     */
    fun start() {
        if (isRunning) stop()
        from = getValue()
        startTime = -1L
        isRunning = true
        Tweens.add(this)
        for (l in ArrayList(listeners)) l.onAnimationStart(this)
    }

    fun stop() {
        if (!isRunning) return
        isRunning = false
        Tweens.remove(this)
        for (l in ArrayList(listeners)) l.onAnimationCancel(this)
        for (l in ArrayList(listeners)) l.onAnimationEnd(this)
    }

    internal fun tick(time: Long) {
        if (startTime == -1L) startTime = time
        val elapsed = time - startTime
        if (duration <= 0 || elapsed >= duration) {
            setValue(target)
            isRunning = false
            Tweens.remove(this)
            for (l in ArrayList(listeners)) l.onAnimationEnd(this)
            return
        }
        val k = ease(elapsed.toFloat() / duration)
        setValue(from + (target - from) * k)
    }
}
