package bolt

import random.RandomGenerator
import sky2.SkyEvents

/**
 * Strikes a thunderstorm's bolts in a sky while it is active: every 2 to 12 s of frame time a
 * bolt at a random place across the sky lights the sky up and shows, and ends 150 to 400 ms
 * later; each is told to the sky's [events].
 */
class BoltSpawner(private val events: SkyEvents) {
    private var active = false
    private var count = 0
    private var wait = 0L
    private var bolt: Bolt? = null
    private var boltTime = 0L

    fun setActive(value: Boolean) {
        if (active == value) return
        active = value
        wait = nextWait()
        if (!value) finishBolt()
    }

    /**
     * Moves on by [delta] ms of frame time.
     */
    fun tick(delta: Long) {
        if (bolt != null) {
            boltTime -= delta
            if (boltTime <= 0) finishBolt()
            return
        }
        if (!active) return
        wait -= delta
        if (wait > 0) return
        wait = nextWait()
        count++
        val b = Bolt("bolt$count", RandomGenerator.nextFloat() * 2 - 1)
        bolt = b
        boltTime = RandomGenerator.nextLong(150L, 400L)
        events.skyChange.dispatch(BoltEvent(b))
        events.boltStart.dispatch(BoltEvent(b))
    }

    private fun finishBolt() {
        val b = bolt ?: return
        bolt = null
        events.boltFinish.dispatch(BoltEvent(b))
    }

    private fun nextWait(): Long = RandomGenerator.nextLong(2000L, 12000L)
}
