/*
 * Gives the bus a fixed size and colour. After each base tint pass it shows the child named "sign"
 * only while taxiActive is true and gives it lightTransform; without such a child the pass ends
 * there.
 */
package car

import app.street.vehicle.VehicleSymbol
import rs.lib.mp.pixi.DisplayObject
import street.StreetLife

/**
 * A bus; while at work its route sign is lit.
 */
class Bus(welriVex: StreetLife) : VehicleSymbol(welriVex, "Bus") {
    var taxiActive = false

    init {
        setLength(386f)
        wheelRadius = 20f
        color = 0x1565c0
    }

    override fun tintChildren(dob: DisplayObject) {
        super.tintChildren(dob)
        val sign = container.getChildByNameOrNull("sign") ?: return
        sign.isVisible = taxiActive
        sign.colorTransform = lightTransform
    }
}
