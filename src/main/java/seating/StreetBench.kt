/*
 * Binds a bench to a street and its StreetLife. createSeatAction assigns a seat and wraps it in a
 * SeatAction. The seat listener set in init responds to a sit script's finish by planning a path
 * for the man and running it as a sequence that ends with a new SeatAction for the same seat.
 */
package seating

import street.PathQuery
import street.Street
import street.StreetLife
import town.Man
import town.ScriptPlanner
import town.ScriptSequence

class StreetBench(
    private val welriVex: StreetLife,
    private val street: Street,
    name: String,
    scale: Float,
    count: Int
) : Bench(name, scale, count) {
    init {
        seatListener = object : SeatListener {
            override fun onSeated(seat: Seat, man: Man) {
                this@StreetBench.seatMan(seat, man)
            }
        }
    }

    /**
     * Plans a path to the seat, puts the SeatAction last in the planned steps and runs all of
     * them as one sequence.
     */
    private fun seatMan(seat: Seat, man: Man) {
        val pathFinder = welriVex.pathFinder
        man.worldY = 0f
        val action = SeatAction(street, seat)
        val nodes = pathFinder.findPath(man, action)
        val pathQuery = PathQuery().apply {
            this.street = this@StreetBench.street
            this.x = man.x
            this.depth = this@StreetBench.street.depth
        }
        val script = ScriptPlanner.plan(pathFinder.nodes, pathQuery, nodes)
        script.add(action)
        val seatingScript = ScriptSequence(man, script)
        man.runScript(seatingScript)
    }

    fun createSeatAction(man: Man): SeatAction?{
        // Null when assignSeat finds no free seat or the bench is disposed.
        val seat = assignSeat(man)?: return null
        return SeatAction(street, seat)
    }
}
