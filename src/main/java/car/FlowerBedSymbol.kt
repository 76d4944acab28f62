package car

import app.street.vehicle.VehicleSymbol
import street.StreetLife

/**
 * A car whose [params] give its look: at [SCALE_INDEX], its size.
 */
class FlowerBedSymbol(welriVex: StreetLife) : VehicleSymbol(welriVex, "FlowerBedSymbol") {
    val params = floatArrayOf(1f)

    init {
        setLength(170f)
        wheelRadius = 12f
        color = 0xf06292
    }

    override fun updateAppearance() {
        scale = params[SCALE_INDEX]
    }

    companion object {
        const val SCALE_INDEX = 0
    }
}
