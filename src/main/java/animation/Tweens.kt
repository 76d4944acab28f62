package animation

/**
 * The running tweens, and the eases they take. The stage's frame tick advances them all.
 */
object Tweens {
    val linear: (Float) -> Float = { it }
    private val running = ArrayList<Tween>()

    /**
     * Ease in and out.
     */
    fun createTween(): (Float) -> Float = { t -> t * t * (3 - 2 * t) }

    internal fun add(tween: Tween) {
        if (!running.contains(tween)) running.add(tween)
    }

    internal fun remove(tween: Tween) {
        running.remove(tween)
    }

    fun tick(time: Long) {
        for (t in ArrayList(running)) t.tick(time)
    }
}
