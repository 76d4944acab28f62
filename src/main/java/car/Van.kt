/*
 * Fixes length and wheel radius and picks a random taxi-palette colour once, at construction,
 * since appearance updates are not overridden.
 */
package car

import app.street.vehicle.ColorPalettes
import app.street.vehicle.VehicleSymbol
import street.StreetLife
import util.RandomUtils

class Van(welriVex: StreetLife) : VehicleSymbol(welriVex, "Van") {
    init {
        setLength(190f)
        wheelRadius = 13.5f
        color = RandomUtils.pickFrom(ColorPalettes.instance.taxiColors())
    }
}
