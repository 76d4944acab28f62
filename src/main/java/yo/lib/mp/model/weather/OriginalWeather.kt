package yo.lib.mp.model.weather

import rs.lib.mp.RsError

/**
 * Where a moment's weather came from before it was blended for the moment: the report's source,
 * error, expiry and update time.
 */
class OriginalWeather {
    var source: String? = null
    var error: RsError? = null
    var have = false
    var isExpired = false
    var updateTime = 0L

    fun clear() {
        source = null
        error = null
        have = false
        isExpired = false
        updateTime = 0L
    }
}
