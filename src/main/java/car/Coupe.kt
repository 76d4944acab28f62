package car

import app.street.vehicle.ColorPalettes
import app.street.vehicle.VehicleSymbol
import street.StreetLife
import util.RandomUtils

/**
 * A coupe in one of the sport colours, or the other palette's when it has its alternate look.
 */
class Coupe(welriVex: StreetLife) : VehicleSymbol(welriVex, "Coupe") {
    private var alternate = false

    init {
        setLength(160f)
        wheelRadius = 12f
    }

    fun setAlternate(value: Boolean) {
        alternate = value
    }

    override fun updateAppearance() {
        val palettes = ColorPalettes.instance
        color = RandomUtils.pickFrom(if (alternate) palettes.pobedaColors() else palettes.sportColors())
    }
}
