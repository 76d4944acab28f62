/*
 * Fixes length and wheel radius and picks a random pobeda colour once, at construction, since
 * appearance updates are not overridden.
 */
package car

import app.street.vehicle.ColorPalettes
import app.street.vehicle.VehicleSymbol
import street.StreetLife
import util.RandomUtils

class Sedan(welriVex: StreetLife) : VehicleSymbol(welriVex, "Sedan") {
    init {
        setLength(170f)
        wheelRadius = 12.5f
        color = RandomUtils.pickFrom(ColorPalettes.instance.pobedaColors())
    }
}
