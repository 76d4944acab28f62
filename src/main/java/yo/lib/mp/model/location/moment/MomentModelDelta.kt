package yo.lib.mp.model.location.moment

import yo.lib.mp.model.location.LocationDelta

/**
 * What changed in a MomentModel since its last apply.
 */
class MomentModelDelta {
    var all = false

    var location: LocationDelta? = null

    var weather = false

    var moment = false

    var day = false

    var astro = false

    override fun toString(): String = "all=$all, location=$location, weather=$weather, moment=$moment, day=$day, astro=$astro"
}
