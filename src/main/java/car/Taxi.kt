package car

import app.street.vehicle.ColorPalettes
import app.street.vehicle.VehicleSymbol
import street.StreetLife
import util.RandomUtils

/**
 * A taxi in its yellow, or in a colour of its own when customized; its alternate look is the
 * small one.
 */
class Taxi(welriVex: StreetLife) : VehicleSymbol(welriVex, "Taxi") {
    private var alternate = false
    private var customized = false

    init {
        wheelRadius = 12.85f
    }

    fun setAlternate(value: Boolean) {
        alternate = value
    }

    fun setCustomized(value: Boolean) {
        customized = value
    }

    override fun updateAppearance() {
        setLength(if (alternate) 90f else 174f)
        color = if (customized) RandomUtils.pickFrom(ColorPalettes.instance.sportColors()) else 0xffc000
    }
}
