/*
 * Fixes the car's size at construction and takes its colour from a three-entry table by kind on
 * each appearance update.
 */
package car

import app.street.vehicle.VehicleSymbol
import street.StreetLife

/**
 * A delivery car, painted after its [kind] (0 to 2).
 */
class ItemSymbol(welriVex: StreetLife) : VehicleSymbol(welriVex, "ItemSymbol") {
    var kind = 0

    init {
        setLength(200f)
        wheelRadius = 14f
    }

    override fun updateAppearance() {
        // A kind outside 0 to 2 makes this lookup throw an index error.
        color = KIND_COLORS[kind]
    }

    private companion object {
        val KIND_COLORS = intArrayOf(0x6d4c41, 0xc62828, 0x2e7d32)
    }
}
