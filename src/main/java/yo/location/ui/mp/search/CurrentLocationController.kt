/*
 * Reports whether the search should offer geolocation. It dispatches resultEvent, carrying itself,
 * whenever the host's search state or geolocation flag changes, so listeners can read
 * isUseGeolocation and the label again.
 */
package yo.location.ui.mp.search

import i18n.Localizer
import rs.lib.mp.event.MotionSignal

class CurrentLocationController(private val host: LocationSearchViewModel) {
    val resultEvent: MotionSignal<Any?> = MotionSignal<Any?>()
    var currentLocationLabel: String = Localizer.get("Use current location")
        private set

    fun isUseGeolocation(): Boolean {
        // True in the initial home search with geolocation, or whenever geolocation is enabled,
        // whatever the state.
        return host.searchState.value == LocationSearchViewModel.SearchState.STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION || this.host.geolocationEnabled.value
    }

    init {
        host.searchState.observe { resultEvent.dispatch(this) }
        host.geolocationEnabled.observe { resultEvent.dispatch(this) }
    }
}
