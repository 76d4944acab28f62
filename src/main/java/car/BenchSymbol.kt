/*
 * Sets this vehicle's length, wheel radius and colour once, in its constructor.
 */
package car

import app.street.vehicle.VehicleSymbol
import street.StreetLife

class BenchSymbol(welriVex: StreetLife) : VehicleSymbol(welriVex, "BenchSymbol") {
    init {
        setLength(185f)
        wheelRadius = 13f
        color = 0x8e24aa
    }
}
