package street

import script.Script
import script.TaskScript
import town.Man

/**
 * A step of a walker's plan: the place on [street] at [worldX] and [depth] he walks to, and what
 * he does once there.
 */
open class ManAction {
    lateinit var street: Street
    var worldX = 0f
    var depth = 0f

    /** What the man does on arriving, or null to go on at once. */
    open fun createSitTask(man: Man): Script? = null

    /** Called when the man is already where the action is. */
    open fun ensureSeated(man: Man) {
    }

    companion object {
        /** A step to [location]; at a gate, the man goes in. */
        fun at(location: StreetLocation): ManAction = (if (location is GateLocation) GateAction(location) else ManAction()).also {
            it.street = location.street
            it.worldX = location.x
            it.depth = location.z
        }
    }
}

private class GateAction(private val gate: GateLocation) : ManAction() {
    override fun createSitTask(man: Man): Script = TaskScript { gate.enter(man) }
}
