package yo.lib.mp.model.weather.cache

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonHelper
import time.TimeUtils

/**
 * The last download of one weather request: the server's JSON, or the error it ended with, and
 * when it was downloaded.
 */
abstract class WeatherCacheRecord(
    val locationId: String,
    val requestId: String,
    val providerId: String?,
) : Cloneable {
    fun interface Callback {
        fun run(value: WeatherCacheRecord?)
    }

    var json: JsonObject? = null
        private set

    var error: RsError? = null

    /**
     * Download time, GMT milliseconds; 0 when never downloaded.
     */
    var downloadTime: Long = 0

    val downloadTimeAsDate: Long get() = downloadTime

    /**
     * The provider that answered, as the server reports it.
     */
    var sourceProviderId: String? = null
        private set

    /**
     * The weather station that answered, as the server reports it.
     */
    var stationId: String? = null
        private set

    /**
     * Set when the record must be downloaded again whatever its age.
     */
    var isExpired = false

    /**
     * Up to date for [expiresMs] after the download (the request's default age when negative; 0 expires it at once); a failed download is not.
     */
    fun isUpdated(expiresMs: Long): Boolean {
        if (isExpired || downloadTime == 0L || error != null) return false
        val ageMs = if (expiresMs >= 0L) expiresMs else defaultExpiresMs
        return TimeUtils.gmtNow() < downloadTime + ageMs
    }

    /**
     * Up to date for the request's default age.
     */
    val isUpdated: Boolean
        get() = isUpdated(-1L)

    val isWeatherLoaded: Boolean
        get() = json != null

    protected abstract val defaultExpiresMs: Long

    /**
     * Seconds from the download to the next one.
     */
    val nextDownloadIntervalSec: Long
        get() = defaultExpiresMs / 1000

    /**
     * Age in seconds past which the record is outdated.
     */
    val outdatedAgeSec: Long
        get() = defaultExpiresMs / 1000

    fun readWeatherJson(json: JsonObject) {
        this.json = json
        val weatherNode = JsonHelper.getObject(json, "weather")
        sourceProviderId = JsonHelper.getString(weatherNode, "providerId")
        stationId = JsonHelper.getString(weatherNode, "stationId")
        readWeatherNode(weatherNode)
    }

    protected abstract fun readWeatherNode(node: JsonObject?)

    /**
     * The record as stored: the download time, the error or the server's JSON.
     */
    fun toStorageJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonHelper.putString(map, "downloadTime", downloadTime.toString())
        val error = error
        if (error != null) {
            JsonHelper.putString(map, "errorId", error.id)
            JsonHelper.putString(map, "errorMessage", error.message)
        }
        val json = json
        if (json != null) JsonHelper.putObject(map, "json", json)
        return JsonObject(map)
    }

    fun readStorageJson(node: JsonObject) {
        downloadTime = JsonHelper.getString(node, "downloadTime")?.toLongOrNull() ?: 0L
        val errorId = JsonHelper.getString(node, "errorId")
        error = if (errorId != null) RsError(errorId, JsonHelper.getString(node, "errorMessage") ?: "") else null
        val json = JsonHelper.getObject(node, "json")
        if (json != null) readWeatherJson(json)
    }

    public override fun clone(): Any = super.clone()

    override fun toString(): String {
        return "locationId=$locationId, requestId=$requestId, providerId=$providerId, downloadTime=${TimeUtils.formatGmt(downloadTime)}, error=$error"
    }

    companion object {
        @JvmStatic
        fun clone(record: WeatherCacheRecord): WeatherCacheRecord = record.clone() as WeatherCacheRecord

        fun create(locationId: String, requestId: String, providerId: String?): WeatherCacheRecord {
            return if (requestId == "current") CurrentWeatherRecord(locationId, requestId, providerId)
            else ForecastWeatherRecord(locationId, requestId, providerId)
        }
    }
}
