/*
 * Builds a 147-long vehicle colored from its own palette, carrying every phrase instead of one
 * picked phrase.
 */
package app.street.vehicle

import phrase.Phrases
import street.StreetLife
import util.RandomUtils

class WvBugSymbol(welriVex: StreetLife): VehicleSymbol(welriVex, "WvBugSymbol") {

    init {
        setLength(147f)
        wheelRadius = 11.75f
        setOffset(67f, -26f)
        val colors = ColorPalettes.instance.wvColors()
        color = RandomUtils.pickFrom(colors)
        extraNames = Phrases.instance.all()
    }
}
