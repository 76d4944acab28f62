/*
 * Keeps a fixed list of seats for a landscape element, assigning men to them and freeing seats on
 * release or disposal. assignSeat chooses an index, and occupySeat records the man, subscribes
 * disposeListener to his onDisposed and places the seat from screenXRange; releaseSeat reverses
 * those steps. runSitScript then starts a SitScript on an occupied seat. isAvailableForSitting
 * gates sitting on disposal and, if checkWeather is set, on rain, hail and feels-like temperature.
 */
package seating

import core.FloatRange
import core.Log
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.gl.actor.ActorEvent
import landscape.element.SnowGroundBook
import town.Man
import random.RandomGenerator

open class Bench(name: String, scale: Float, count: Int) : SnowGroundBook(name, scale) {

    var seatListener: SeatListener? = null

    var depth = 0f

    var baseX = 0f

    /**
     * Must be set before occupySeat runs on a one- or two-seat bench, otherwise reading it throws.
     */
    lateinit var screenXRange: FloatRange

    var sitChance = 0.5f

    /**
     * A feels-like temperature of -16 makes the weather unsuitable; -15 itself still passes.
     */
    private var minTemperature = -15f

    var checkWeather = true

    val seats: ArrayList<Seat> = ArrayList(count)

    init {
        for (i in 0 until count) {
            seats.add(i, Seat(this))
        }
    }

    val seatCount: Int
        get() = seats.size

    private fun countOccupiedSeats(): Int {
        var count = 0
        for (i in seats.indices) {
            val seat = seats[i]
            if (seat.isOccupied()) count++
        }
        return count
    }

    private fun findSeatOf(man: Man): Seat? {
        for (seat in seats) {
            if (seat.occupant == man) return seat
        }
        return null
    }

    private val disposeListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            val man = (value as ActorEvent).target as Man
            // A dispose event for a man who holds no seat on this bench throws here.
            val seat = findSeatOf(man) ?: error("seat not found for man")
            releaseSeat(seat)
        }
    }

    private fun isWeatherSuitable(): Boolean {
        val weather = this.context.weather
        val temperature = weather.feelsLikeTemperature.value
        val precipitation = weather.sky.precipitation

        // prohibit hail and rain
        if (precipitation.isRain || precipitation.isHail) return false
        if (temperature < minTemperature) return false
        return true
    }

    /**
     * Afterwards seatCount is 0, so assignSeat only logs a warning and returns null.
     */
    fun releaseSeats() {
        for (i in seats.indices) {
            val seat = seats[i]
            if (!seat.isOccupied()) continue
            releaseSeat(seat)
        }
        seats.clear()
    }

    fun runSitScript(seat: Seat) {
        val script = SitScript(this, seat)
        checkNotNull(seat.occupant).runScript(script)
    }

    fun hasVacantSeats(): Boolean {
        var occupiedCount = countOccupiedSeats()
        return seatCount != occupiedCount
    }

    val isAvailableForSitting: Boolean
        get() {
            if (this.isDisposed) return false
            if (checkWeather && !isWeatherSuitable()) return false
            return true
        }

    fun releaseSeat(seat: Seat) {
        // A vacant seat makes checkNotNull throw; removing the listener stops a later disposal of
        // this man from reaching the seat.
        val man = checkNotNull(seat.occupant)
        man.onDisposed.removeListener(disposeListener)
        seat.seated = false
        seat.occupant = null
    }

    /**
     * Returns null when disposed, when the bench has neither one nor two seats, or when the chosen
     * seat is taken; with both of two seats occupied, seat 0 counts as taken, so seat 1 is tried
     * and refused.
     */
    fun assignSeat(man: Man): Seat? {
        if (this.isDisposed) return null
        return when (seats.size) {
            1 -> {
                occupySeat(man, 0)
            }

            2 -> {
                // with both seats free pick one at random, else the one beside the taken seat
                val occupiedCount = countOccupiedSeats()
                if (occupiedCount == 0) {
                    if (RandomGenerator.instance.nextFloat() < 0.5) occupySeat(man, 0) else occupySeat(man, 1)
                } else if (seats[0].isOccupied()) {
                    occupySeat(man, 1)
                } else {
                    occupySeat(man, 0)
                }
            }

            else -> {
                Log.warn("Unexpected seat count, value=${seats.size}")
                null
            }
        }
    }

    fun occupySeat(man: Man, index: Int): Seat? {
        val seat = seats[index]
        if (seat.isOccupied()) return null
        seat.occupant = man
        man.onDisposed.addListener(disposeListener)
        // One seat sits at the range center; with two, index 0 takes the left edge and index 1 the
        // right.
        if (seats.size == 1) seat.worldX = screenXRange.center()
        if (seats.size == 2) {
            if (index == 0) {
                seat.worldX = screenXRange.left()
            } else {
                seat.worldX = screenXRange.right()
            }
        }
        return seat
    }

    fun interface SeatListener {
        fun onSeated(seat: Seat, man: Man)
    }
}
