package street

import landscape.street.StreetPath
import town.Man

/**
 * Finds the steps that take a walker of [life] from one place to another, crossing from street to
 * street over the life's paths ([nodes]).
 */
class PathFinder(private val life: StreetLife) {
    val nodes: List<StreetPath>
        get() = life.pathList

    /** The steps from where [man] stands to [action]. */
    fun findPath(man: Man, action: ManAction): List<ManAction> {
        val street = man.street ?: return listOf(action)
        return route(street, action.street) + action
    }

    /** The steps from [start] to [end]; the first step is [start] itself. */
    fun path(start: StreetLocation, end: StreetLocation): List<ManAction> {
        return listOf(ManAction.at(start)) + route(start.street, end.street) + ManAction.at(end)
    }

    private fun route(from: Street, to: Street): List<ManAction> {
        if (from === to) return emptyList()
        val crossing = nodes.firstOrNull { it.from === from && it.to === to || it.from === to && it.to === from }
            ?: return emptyList()
        return listOf(step(from, crossing.x), step(to, crossing.x))
    }

    private fun step(street: Street, x: Float): ManAction = ManAction().also {
        it.street = street
        it.worldX = x
        it.depth = street.depth
    }
}
