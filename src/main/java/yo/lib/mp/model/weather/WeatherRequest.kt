package yo.lib.mp.model.weather

/**
 * One weather load: the location, the request ("current", "forecast" or "nowcasting") and the
 * provider, which is null when the server picks it.
 */
class WeatherRequest(
    val locationId: String,
    val requestId: String,
    var providerId: String? = null,
) {
    var stationId: String? = null

    var params: HashMap<String, String> = HashMap()

    var clientItem: String? = null

    var manual = false

    var background = false

    /**
     * Asks the server for fresh data instead of its own cache.
     */
    var ignoreServerCache = false

    var ignoreHttpCache = false

    /**
     * Downloads even when the cached record is still up to date.
     */
    var ignoreLocalCache = false

    /**
     * How long a downloaded record stays up to date; -1 means the default of the request.
     */
    var localCacheExpiresMs = -1L

    /**
     * Within this time after the last download an outdated record still counts as up to date.
     */
    var downloadDelay = 0L

    override fun toString(): String {
        return "locationId=$locationId, requestId=$requestId, providerId=$providerId, stationId=$stationId, manual=$manual, clientItem=$clientItem"
    }
}
