/*
 * Fixes length and wheel radius and picks a random wv-palette colour once, at construction, since
 * appearance updates are not overridden.
 */
package car

import app.street.vehicle.ColorPalettes
import app.street.vehicle.VehicleSymbol
import street.StreetLife
import util.RandomUtils

class Wagon(welriVex: StreetLife) : VehicleSymbol(welriVex, "Wagon") {
    init {
        setLength(180f)
        wheelRadius = 13f
        color = RandomUtils.pickFrom(ColorPalettes.instance.wvColors())
    }
}
