package jalvetix

import rs.lib.mp.event.Event
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationDelta

/**
 * Calls its callbacks when another location is selected in [location].
 */
class Subscription(private val location: Location) {
    var onChange: MutableList<() -> Unit>? = null
        private set

    private val locationListener: (Event) -> Unit = { e ->
        val delta = e.data as LocationDelta
        if (delta.switched) onChange?.toList()?.forEach { it() }
    }

    /** The callbacks, listening to the location from the first call on. */
    fun requireOnChange(): MutableList<() -> Unit> {
        onChange?.let { return it }
        val list = ArrayList<() -> Unit>()
        onChange = list
        location.onChange.add(locationListener)
        return list
    }
}
