package app.cat.drink

import app.house.Door
import math.Range
import rs.lib.mp.event.MotionSignal
import street.StreetLife

/**
 * A cafe of [life]'s street: its door, tables and chairs. Its guests sit for [sitDuration] ms;
 * [onStateChange] tells them when it opens, closes or the weather turns.
 */
class CatState(private val life: StreetLife) {
    var name: String? = null
    var gate: Door? = null
        private set
    val tables = ArrayList<DrinkTask>()
    val chairs = ArrayList<CatContext>()
    val sitDuration = Range(20000f, 90000f)
    val onStateChange = MotionSignal<Any?>()

    /** Open by day. */
    val isOpen: Boolean
        get() = !life.context.momentModel.isNight()

    /** Warm and dry enough to sit outside. */
    val isComfortable: Boolean
        get() = !life.context.weather.sky.precipitation.isPrecipitation && life.context.weather.temperature.value > 10f

    fun setGate(door: Door) {
        gate = door
    }

    fun addTable(table: DrinkTask) {
        tables.add(table)
    }

    fun addChair(chair: CatContext) {
        chairs.add(chair)
    }
}
