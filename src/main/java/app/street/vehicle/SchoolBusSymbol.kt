/*
 * Draws a scaled-down bus whose cabin holds up to seven kid figures. The figures named k1 to k7
 * are shown at random when the bus is built. tintChildren lights the body and shades only the kids
 * that are visible, and playReaction picks a sound from the current state.
 */
package app.street.vehicle

import kotlin.random.Random
import phrase.Phrases
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayContainer
import street.StreetLife

class SchoolBusSymbol(welriVex: StreetLife): VehicleSymbol(welriVex, "SchoolBusSymbol") {

    init {
        setLength(386f)
        wheelRadius = 23.2f
        setScale(0.1f, 0.1f)
        setOffset(178f, -39f)
        setBounds(35f, 25f)
        extraNames = arrayOf<String>(Phrases.instance.pick(4))
        // The cabin and kids children must exist and be containers, or these casts throw during
        // construction.
        val cabin = container.getChildByName("cabin") as DisplayContainer
        val kids = cabin.getChildByName("kids") as DisplayContainer
        // Each kid is shown with an 80% chance
        for (i in 1..7) {
            kids.getChildByName("k" + i).isVisible = Random.nextFloat() < 0.8
        }
    }

    override fun tintChildren(dob: DisplayObject) {
        val cabin = dob as DisplayContainer
        val client: DisplayObject = cabin.getChildByName("body")
        client.colorTransform = lightTransform
        val kids = cabin.getChildByName("kids") as DisplayContainer
        for (i in 1..7) {
            val child = kids.getChildByName("k" + i)
            // Hidden kids are skipped, so they keep whatever transform they had before.
            if (child.isVisible) {
                child.colorTransform = shadeTransform
            }
        }
        client.colorTransform = lightTransform
    }

    override fun playReaction() {
        // State 1 gives applause; every other state gives the ouch sound.
        if (getState() == 1) {
            playSound("bus_applause", 1f)

        }
        else {
            playSound("bus_ouch", 1f);

        }
    }

    companion object {
    }

}
