package callback

import app.weather.settings.StationItem

/**
 * A call back with the station row that changed.
 */
typealias ItemClickListener = (StationItem) -> Unit
