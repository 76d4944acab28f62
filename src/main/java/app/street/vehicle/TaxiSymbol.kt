/*
 * Draws a car that either works as a taxi or is an ordinary colored car, depending on taxiActive.
 * updateAppearance settles the color and driver animation, and applyColorTransforms then shows or
 * hides the roof light and checkers to match.
 */
package app.street.vehicle

import phrase.Phrases
import street.StreetLife
import util.RandomUtils

class TaxiSymbol(welriVex: StreetLife): VehicleSymbol(welriVex, "TaxiSymbol") {
    var taxiActive: Boolean = false

    init {
        setLength(174f)
        wheelRadius = 12.85f
        setOffset(85f, -34f)
        extraNames = arrayOf(Phrases.instance.pick(5))
    }


    // An active taxi gets the fixed taxi color, other cars a random color once
    override fun updateAppearance() {
        if (taxiActive) {
            color = 0xFFC000
            animNames = arrayOf("taxi_driver-01","taxi_driver-02","taxi_driver-03")
        }
        else if (color == -1) {
            val colors = ColorPalettes.instance.taxiColors()
            color = RandomUtils.pickFrom(colors)
        }
    }

    override fun applyColorTransforms() {
        super.applyColorTransforms()
        val taxiLight = container.getChildByName("taxi_light")
        // The light and checkers follow taxiActive on every call, so switching the flag takes
        // effect here.
        taxiLight.isVisible = taxiActive
        if (taxiLight.isVisible) {
            taxiLight.colorTransform = lightTransform
        }

        val checkers = container.getChildByName("checkers")
        checkers.isVisible = taxiActive
        if (checkers.isVisible) {
            checkers.colorTransform = shadeTransform
        }
    }

}
