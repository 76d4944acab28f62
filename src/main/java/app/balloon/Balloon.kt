package app.balloon

import rs.lib.mp.gl.actor.PhysicsActor
import rs.lib.mp.pixi.DisplayContainer

/**
 * A hot-air balloon of [spawner], drawn by [dob], moved by the landscape's frame clock. While
 * flying it rises at [vy] (screen units per second, negative is up); while drifting the wind
 * carries it sideways. It exits once it has left the spawner's anchor rect. Fiesta balloons are
 * the ones let go together in a fiesta.
 */
class Balloon(private val spawner: BalloonSpawner, dob: DisplayContainer) : PhysicsActor(dob) {
    var isFlying = false
    var isDrifting = false
    var isFiestaBalloon = false

    init {
        ticker = spawner.context.stage.ticker
        autoSizeAndHitArea()
    }

    override fun tick(delta: Long) {
        super.tick(delta)
        if (!spawner.isPlaying()) return
        val dt = checkNotNull(ticker).delta / 1000f
        if (isFlying) {
            screenY += vy * dt
        }
        if (isDrifting) {
            screenX += spawner.context.getWindSpeed() * DRIFT_PER_WIND * dobScale * dt
        }
        val rect = spawner.getAnchorRect()
        val w = width * dobScale
        val h = height * dobScale
        if (screenY + h < rect.y || screenX + w < rect.x - w || screenX - w > rect.x + rect.width + w) {
            exited()
        }
    }

    private companion object {
        /**
         * Screen units per second that one meter per second of wind adds.
         */
        const val DRIFT_PER_WIND = 4f
    }
}
