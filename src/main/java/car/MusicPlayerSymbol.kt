package car

import app.street.vehicle.VehicleSymbol
import street.StreetLife

/**
 * A car with its radio on or off; tapped while it plays, the tune is heard.
 */
class MusicPlayerSymbol(welriVex: StreetLife) : VehicleSymbol(welriVex, "MusicPlayerSymbol") {
    var isPlaying = false

    init {
        setLength(165f)
        wheelRadius = 12f
        color = 0xffa000
    }

    override fun playReaction() {
        if (isPlaying) playSound("car_radio", 1f)
    }
}
