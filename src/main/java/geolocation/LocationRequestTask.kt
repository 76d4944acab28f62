package geolocation

import geo.LocationData
import rs.lib.mp.task.Task2

/**
 * Finds the device position once; [location] holds it when the task succeeds.
 */
abstract class LocationRequestTask : Task2() {
    var location: LocationData? = null
        protected set
}
