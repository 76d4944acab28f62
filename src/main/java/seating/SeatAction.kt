/*
 * Wraps a seat as a street action placed at the seat's worldX and bench depth, both copied at
 * construction; its tasks start the bench's sit script for the seat's occupant.
 */
package seating

import core.HostTask
import script.Script
import script.TaskScript
import street.ManAction
import street.Street
import town.Man

class SeatAction(street: Street, val seat: Seat) : ManAction() {

    override fun createSitTask(man: Man): Script {
        return TaskScript(HostTask {
            seat.bench.runSitScript(seat)
        })
    }

    override fun ensureSeated(man: Man) {
        if (seat.occupant != man || !seat.seated) {
            seat.bench.runSitScript(seat)
        }
    }

    init {
        this.street = street
        this.worldX = seat.worldX
        this.depth = seat.bench.depth
    }
}
