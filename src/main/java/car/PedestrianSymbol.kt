package car

import app.street.vehicle.ColorPalettes
import app.street.vehicle.VehicleSymbol
import street.StreetLife
import util.RandomUtils

/**
 * A small car; the runner is the smallest. One that is not moving stands parked a while first.
 */
class PedestrianSymbol(welriVex: StreetLife) : VehicleSymbol(welriVex, "PedestrianSymbol") {
    var isRunner = false
    var isMoving = true

    init {
        wheelRadius = 10f
        color = RandomUtils.pickFrom(ColorPalettes.instance.wvColors())
    }

    override fun updateAppearance() {
        setLength(if (isRunner) 90f else 130f)
        if (!isMoving) isParked = true
    }
}
