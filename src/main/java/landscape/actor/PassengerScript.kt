package landscape.actor

import street.ManAction
import town.Man
import town.ScriptSequence

/**
 * Puts [man] in the street at the first step of [path] and walks him along it; at its end he goes
 * in at the gate, or leaves the street.
 */
class PassengerScript(man: Man, private val path: List<ManAction>) : ScriptSequence(man, path) {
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
        val life = man.getHost()
        if (life.isActorAttached(man)) life.removeMan(man)
    }
}
