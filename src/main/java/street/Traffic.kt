package street

import car.CarStreet
import random.RandomGenerator

/**
 * The cars of [life]'s roads. When the street is laid out, [start] puts a few along its lanes; then
 * now and then the car factory makes one more, which comes in at a lane's end and drives across.
 */
class Traffic(private val life: StreetLife) {
    private var factory: CarFactory? = null
    private var timer = -1L

    fun setCarFactory(value: CarFactory) {
        factory = value
    }

    fun start() {
        repeat(START_COUNT) { spawn(false) }
    }

    fun tick(dt: Long) {
        if (timer == -1L) timer = nextDelay()
        timer -= dt
        if (timer > 0) return
        timer = nextDelay()
        if (life.getCars().size < MAX_COUNT) spawn(true)
    }

    private fun spawn(fromEntrance: Boolean) {
        val factory = factory ?: return
        if (life.getRoadsInZone().isEmpty()) return
        val roads = life.streetList.filterIsInstance<CarStreet>()
        val scale = life.stageScale
        val car = factory.createCar()
        car.setXRange(roads.minOf { it.x1 } * scale, roads.maxOf { it.x2 } * scale)
        // A parked car is put somewhere along its lane, not at its end.
        car.randomiseLocation(fromEntrance && !car.isParked)
    }

    private fun nextDelay(): Long = MIN_DELAY + (RandomGenerator.instance.nextFloat() * (MAX_DELAY - MIN_DELAY)).toLong()

    private companion object {
        const val START_COUNT = 3
        const val MAX_COUNT = 10
        const val MIN_DELAY = 2000L
        const val MAX_DELAY = 8000L
    }
}
