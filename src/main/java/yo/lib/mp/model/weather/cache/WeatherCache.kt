package yo.lib.mp.model.weather.cache

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.CallbackTask
import rs.lib.mp.task.TaskEvent
import time.TimeUtils
import yo.lib.mp.model.database.MpOptionsDatabaseAccess
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.resolveProviderId

/**
 * The weather records by location, request and provider; each record is kept in memory and in the
 * options database, so it outlives the process.
 */
class WeatherCache {
    /**
     * Tells that the record of one location and request changed.
     */
    class WeatherChangeEvent(val locationId: String, val requestId: String, record: WeatherCacheRecord) :
        Event("change", record)

    /**
     * Dispatched after a download result went into the cache.
     */
    val onWeatherChange = MotionSignal<Event>()

    /**
     * Dispatched with each save task before it starts.
     */
    val onSaveTaskLaunch = MotionSignal<TaskEvent>()

    private val records = HashMap<String, WeatherCacheRecord>()

    private fun key(request: WeatherRequest): String {
        return "weather/" + request.locationId + "/" + request.requestId + "/" + (request.providerId ?: "")
    }

    /**
     * The record in memory, or the stored one when [memoryOnly] is false; null when there is none.
     */
    fun getRecord(request: WeatherRequest, memoryOnly: Boolean): WeatherCacheRecord? {
        val key = key(request)
        val record = records[key]
        if (record != null || memoryOnly) return record
        val row = MpOptionsDatabaseAccess.INSTANCE.db.jsonMapQueries.getJsonMap(key).executeAsOneOrNull() ?: return null
        val stored = WeatherCacheRecord.create(request.locationId, request.requestId, request.resolveProviderId())
        stored.readStorageJson(JsonHelper.parseElement(row.json) as JsonObject)
        records[key] = stored
        return stored
    }

    fun asyncRequestRecord(request: WeatherRequest, callback: WeatherCacheRecord.Callback?) {
        val record = getRecord(request, false)
        callback?.run(record)
    }

    fun putDownloadResult(request: WeatherRequest, json: JsonObject?, error: RsError?) {
        val record = WeatherCacheRecord.create(request.locationId, request.requestId, request.resolveProviderId())
        record.downloadTime = TimeUtils.gmtNow()
        if (error == null && json != null) {
            record.readWeatherJson(json)
        } else {
            // The weather of the previous download is kept next to the new error.
            val previous = getRecord(request, false)
            val previousJson = previous?.json
            if (previousJson != null) record.readWeatherJson(previousJson)
            record.error = error ?: RsError("error", "No weather")
        }
        val key = key(request)
        records[key] = record
        val storageJson = JsonHelper.stringify(record.toStorageJson())
        val task = CallbackTask {
            MpOptionsDatabaseAccess.INSTANCE.db.jsonMapQueries.insertJsonMap(key, storageJson)
        }
        onSaveTaskLaunch.dispatch(TaskEvent("saveLaunch").also { it.target = task })
        task.start()
        onWeatherChange.dispatch(WeatherChangeEvent(LocationId.normalizeId(request.locationId), request.requestId, record))
    }

    /**
     * Drops the records downloaded more than [maxAgeMs] ago, from memory and from the database.
     */
    fun purge(maxAgeMs: Long) {
        val minTime = TimeUtils.gmtNow() - maxAgeMs
        records.values.removeAll { it.downloadTime < minTime }
        val queries = MpOptionsDatabaseAccess.INSTANCE.db.jsonMapQueries
        queries.transaction {
            for (row in queries.getJsonMapsLike("weather/%").executeAsList()) {
                val node = JsonHelper.parseElement(row.json) as JsonObject
                val downloadTime = JsonHelper.getString(node, "downloadTime")?.toLongOrNull() ?: 0L
                if (downloadTime < minTime) queries.deleteJsonMap(row.id)
            }
        }
    }
}
