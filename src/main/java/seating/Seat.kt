package seating

import town.Man

class Seat(bench: Bench) {
    var bench: Bench
    var worldX = 0f
    var occupant: Man? = null
    /**
     * A seat is occupied once a man is assigned to it. It is seated only after his sit script
     * starts.
     */
    var seated = false

    /** Whether the seat is one a commuter takes on his way to work, given up when the street clears. */
    var isWorkdayOuter = false
    fun isOccupied(): Boolean {
        return occupant != null
    }

    init {
        this.bench = bench
    }
}
