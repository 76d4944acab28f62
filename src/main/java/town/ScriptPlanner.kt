package town

import landscape.street.StreetPath
import street.ManAction
import street.PathQuery

/**
 * Turns a route into the steps still to walk from a query's place.
 */
object ScriptPlanner {
    /**
     * The steps of [route] after those that the walker at [query] already stands at; [nodes] are
     * the crossings the route was found over.
     */
    fun plan(nodes: List<StreetPath>, query: PathQuery, route: List<ManAction>): MutableList<ManAction> {
        var first = 0
        while (first < route.size && isAt(route[first], query)) first++
        return route.subList(first, route.size).toMutableList()
    }

    private fun isAt(step: ManAction, query: PathQuery): Boolean =
        step.street === query.street && Math.abs(step.worldX - query.x) < 1f
}
