package landscape.actor

import street.ManAction
import town.Man
import town.ScriptSequence

/**
 * Puts [man] in the street at the first step of [path] and walks him along it, sitting down on a
 * bench on the way if one takes him; at its end he goes in at a gate or leaves the street, or
 * stays where he is.
 */
class PassengerScript(man: Man, private val path: List<ManAction>) : ScriptSequence(man, man.getHost().seatOnTheWay(man, path)) {
    override fun onStart() {
        val first = path.first()
        man.street = first.street
        man.worldX = first.worldX
        man.worldZ = first.depth
        val life = man.getHost()
        if (!life.containsMan(man)) life.addMan(man)
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
        // Gone in at a door, or off the street's end: he leaves the scene.
        val street = path.last().street
        val life = man.getHost()
        if (!life.isActorAttached(man) || man.worldX <= street.x1 || man.worldX >= street.x2) life.removeMan(man)
    }
}
