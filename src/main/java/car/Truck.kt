package car

import app.street.vehicle.VehicleSymbol
import street.StreetLife

/**
 * A truck; its variant is the longer one with a box.
 */
class Truck(welriVex: StreetLife) : VehicleSymbol(welriVex, "Truck") {
    var isVariant = false

    init {
        wheelRadius = 16f
        color = 0x455a64
    }

    override fun updateAppearance() {
        setLength(if (isVariant) 320f else 260f)
        container.getChildByNameOrNull("box")?.isVisible = isVariant
    }
}
