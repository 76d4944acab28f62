/*
 * Builds a 180-long vehicle whose color comes from the Pobeda palette and which carries one picked
 * phrase.
 */
package app.street.vehicle

import phrase.Phrases
import street.StreetLife
import util.RandomUtils

class PobedaSymbol(welriVex: StreetLife): VehicleSymbol(welriVex, "PobedaSymbol") {

    init {
        setLength(180f)
        setOffset(82f, -28f)
        val colors = ColorPalettes.instance.pobedaColors()
        color = RandomUtils.pickFrom(colors)
        extraNames = arrayOf(Phrases.instance.pick(5))
    }
}
