package landscape.street

import street.StreetLife

/**
 * Brings walkers into the street of [life] now and then: every [minDelay] to [maxDelay] ms of
 * frame time while the landscape plays, [spawn] is asked for one.
 */
abstract class Spawner(protected val life: StreetLife, private val minDelay: Long, private val maxDelay: Long) {
    private var timer = -1L

    fun tick(dt: Long) {
        if (timer == -1L) timer = nextDelay()
        timer -= dt
        if (timer > 0) return
        timer = nextDelay()
        spawn()
    }

    private fun nextDelay(): Long = minDelay + (Math.random() * (maxDelay - minDelay)).toLong()

    protected abstract fun spawn()
}
