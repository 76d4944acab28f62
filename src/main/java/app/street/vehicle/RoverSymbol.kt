/*
 * Builds a 166-long vehicle with one picked phrase and a color drawn from the two-entry palette
 * below.
 */
package app.street.vehicle

import kotlin.random.Random
import phrase.Phrases
import street.StreetLife

class RoverSymbol(welriVex: StreetLife): VehicleSymbol(welriVex, "RoverSymbol") {

    init {
        setLength(166f)
        wheelRadius = 14.8f
        setOffset(77f, -33f)
        // Pick one of the palette colors at random
        color = colorPalette[(Random.nextFloat() * colorPalette.size).toInt()]
        extraNames = arrayOf(Phrases.instance.pick(3))
    }


    companion object {
        private val colorPalette = intArrayOf(0x222222, 0x215421)
    }
}
