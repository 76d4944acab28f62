/*
 * Sets this vehicle's length, wheel radius and colour once, in its constructor.
 */
package car

import app.street.vehicle.VehicleSymbol
import street.StreetLife

class StreetSignSymbol(welriVex: StreetLife) : VehicleSymbol(welriVex, "StreetSignSymbol") {
    init {
        setLength(175f)
        wheelRadius = 13f
        color = 0x00838f
    }
}
