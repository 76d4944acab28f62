package pc

import yo.lib.mp.model.location.LocationDelta

/**
 * What changed in the sky model; its change events carry one as their data.
 */
class SkyModelDelta {
    /**
     * Everything changed, the other fields may be left unset
     */
    @JvmField
    var all = false

    /**
     * The sky's size changed
     */
    @JvmField
    var size = false

    @JvmField
    var skyChanged = false

    @JvmField
    var sunChanged = false

    /**
     * The location's own delta when the location changed, else null
     */
    @JvmField
    var location: LocationDelta? = null
}
