/*
 * Persists LandscapeInfo records to a database through landscapeQueries and jsonMapQueries, and
 * reads them back. LoadTask runs on the worker scope and loads native infos. It then reads every
 * stored landscape row into LandscapeInfoCollection, creating entries as needed, and reads the
 * "landscape" options JSON. When it finishes it marks the collection's init complete and clears
 * repository.loadTask. After start(), a listener on the collection's change signal picks out ids
 * with a modified delta and writes copies of those infos in one transaction on a worker scope.
 * WriteOptionsJsonTask stores options JSON text under the same "landscape" key.
 */
package yo.lib.mp.model.landscape

import app.services.CrashlyticsFacade
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import core.Log
import core.Platform
import rs.lib.mp.event.Event
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.ScopedTask
import rs.lib.mp.task.TaskEvent
import app.storage.Landscape
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

class LandscapeRepository {

    companion object {
        private const val LOG_TAG = "LandscapeRepository"
    }

    /**
     * Lateinit: reading it before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var loadNativeLandscapeInfos: () -> Unit

    /**
     * Created eagerly but not started here; LoadTask.doAfterFinish sets it back to null.
     */
    var loadTask: LoadTask? = LoadTask(this)

    /**
     * Set by readOptionsJson from the parsed "landscape" json map entry.
     */
    var optionsJson: JsonObject? = null

    private val onLandscapeCollectionChange = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            // The cast assumes every event is a DataEvent carrying a LandscapeInfoCollectionDelta;
            // any other payload throws ClassCastException.
            val deltas = (value as DataEvent).data as LandscapeInfoCollectionDelta
            val map = deltas.map
            // detect landscape changes that needs to be saved to the database
            val changedIds = HashSet<String>()
            for ((id, list) in map) {
                if (list == null) {
                    // must never happen
                    CrashlyticsFacade.reportException(IllegalStateException("deltas missing"))
                    continue
                }
                // One modified delta is enough to mark an id, and break skips the rest; for
                // example, deltas [unmodified, modified, modified] add the id once.
                for (delta in list) {
                    if (delta.isModified) {
                        changedIds.add(id)
                        break
                    }
                }
            }
            // If no delta is modified, nothing is written to the database.
            if (changedIds.isEmpty()) {
                return
            }
            handleCollectionChange(changedIds)
        }
    }

    private fun handleCollectionChange(set: Set<String>) {
        Log.debug(LOG_TAG, "handleLandscapeChange: count=${set.size}")
        val list = ArrayList<LandscapeInfo>()
        for (id in set) {
            // Each info is looked up and copy() is called here on the calling thread, before the
            // worker task starts. An id no longer in the collection makes checkNotNull throw.
            list.add(checkNotNull(LandscapeInfoCollection.getOrNull(id)).copy())
        }
        object : ScopedTask(Platform.workerScope()) {
            override fun doRun() {
                val db = MpOptionsDatabaseAccess.INSTANCE.db.landscapeQueries
                // All changed landscapes are inserted inside a single transaction.
                db.transaction {
                    for (info in list) {
                        val views = info.views
                        val viewsJsonItems = ArrayList<JsonObject>()
                        views.forEach {
                            val map = LinkedHashMap<String, JsonElement>()
                            // Each view writes into an insertion-ordered map, which becomes one
                            // object in the views JSON array.
                            it.writeJson(map)
                            viewsJsonItems.add(JsonObject(map))
                        }
                        val viewsJson = JsonHelper.stringify(JsonArray(viewsJsonItems))
                        // Booleans are stored as 1L or 0L, orientation 1 goes to the portrait
                        // column and 2 to the landscape column, and the literal 0L argument is
                        // always written as is.
                        db.insertLandscape(
                            info.id, // landscapeId: String
                            if (info.isNew) 1L else 0L, // isNew: Long,
                            if (info.isNotified) 1L else 0L, // isNotified: Long,
                            info.likeStatus.status, // likeStatus: Long,
                            if (info.isRedownloadPending) 1L else 0L, // isReloadPending: Long,
                            info.timestamp, // timestamp: Long?,
                            info.getOrientationInfo(1).toJsonString(), // portraitInfo: String?,
                            info.getOrientationInfo(2).toJsonString(), // landscapeInfo: String?,
                            info.filesExpirationGmt, // filesExpirationGmt: Long?,
                            info.trialDaysCounter.toLong(),
                            0L,
                            info.trialTimestamp,
                            info.serverInfo?.toJsonString(),
                            viewsJson,
                            JsonHelper.stringifyOrNull(info.customJson),
                            if (info.isRewardedTrial) 1L else 0L,
                            info.openCounter.toLong(),
                            info.serverVersionCheckTimestamp
                        )
                    }
                }
            }
        }.start()
    }

    /**
     * Copies one database row onto info, reversing the insert mapping. Nonzero longs become true
     * and a null timestamp becomes 0. Orientation info is set only when parsing yields non-null,
     * so otherwise the existing orientation data is kept.
     */
    private fun readInfo(info: LandscapeInfo, d: Landscape) {
        info.isNew = d.is_new != 0L
        info.isNotified = d.is_notified != 0L
        info.likeStatus = LandscapeInfo.LikeStatus.fromInt(d.like_status.toInt())
        info.isRedownloadPending = d.is_reload_pending != 0L
        info.trialDaysCounter = d.trial_days_counter.toInt()
        info.openCounter = d.open_counter.toInt()
        info.timestamp = d.timestamp ?: 0
        info.trialTimestamp = d.trial_timestamp
        info.serverVersionCheckTimestamp = d.server_version_check_timestamp
        info.isRewardedTrial = d.is_rewarded_trial != 0L
        var o = LandscapeInfo.OrientationInfo.fromJsonStringOrNull(
            d.portrait_info
        )
        if (o != null) {
            info.setOrientationInfo(1, o)
        }
        o = LandscapeInfo.OrientationInfo.fromJsonStringOrNull(
            d.landscape_info
        )
        if (o != null) {
            info.setOrientationInfo(2, o)
        }
        info.filesExpirationGmt = d.files_expiration_gmt
        info.serverInfo = ServerLandscapeInfo.fromJsonStringOrNull(
            d.server_json
        )
        // Views are matched by their "id" string. An existing view is updated through readJson,
        // and a missing one is created and added first. Each element is cast to JsonObject, so a
        // non-object element throws.
        val viewsJsonArray = JsonHelper.parseArray(d.views_json)
        if (viewsJsonArray != null) {
            for (elem in viewsJsonArray) {
                val viewName = JsonHelper.getString(elem, "id")
                var info1 = info.findViewById(viewName)
                if (info1 == null) {
                    info1 = LandscapeViewInfo(info)
                    info.addView(info1)
                }
                val json = elem as JsonObject
                info1.readJson(json)
            }
        }
        info.customJson = JsonHelper.parseObjectOrNull(d.custom_json)
    }

    fun readOptionsJson() {
        val db = MpOptionsDatabaseAccess.INSTANCE.db
        db.transaction {
            afterCommit { }
            afterRollback { }
            val json = db.jsonMapQueries.getJsonMap("landscape").executeAsOneOrNull()
            optionsJson = JsonHelper.parseObjectOrNull(json?.json)
        }
    }

    /**
     * Deletes the row synchronously on the calling thread; LandscapeInfoCollection is not changed.
     */
    fun removeLandscape(landscapeId: String) {
        val db = MpOptionsDatabaseAccess.INSTANCE.db.landscapeQueries
        db.deleteLandscape(landscapeId)
        Log.debug(LOG_TAG, "removeLandscape: $landscapeId removed")
    }

    /**
     * Until this is called, collection changes are not written to the database.
     */
    fun start() {
        LandscapeInfoCollection.onChange.add(onLandscapeCollectionChange)
    }

    class LoadTask(val repository: LandscapeRepository) : ScopedTask(Platform.workerScope()) {

        override fun doAfterFinish() {
            repository.loadTask = null
        }

        override fun doFinish(e: TaskEvent) {
            // require throws IllegalArgumentException unless the task succeeded, so initComplete
            // is reached only on success.
            require(isSuccess)
            LandscapeInfoCollection.initComplete()
        }

        override fun doRun() {
            // Runs before the rows are read; a row whose id is already in the collection updates
            // that existing info in place instead of replacing it.
            NativeLandscapeInfos.load()
            val time = Platform.timeMillis()
            val db = MpOptionsDatabaseAccess.INSTANCE.db.landscapeQueries
            // A query failure is reported and treated as zero rows, so loading continues and the
            // task can still succeed.
            val list: List<Landscape> = try {
                db.selectAllLandscapes().executeAsList()
            } catch (e: Exception) {
                CrashlyticsFacade.reportException(e)
                emptyList()
            }
            for (d in list) {
                val id = d.landscape_id
                var info = LandscapeInfoCollection.getOrNull(id)
                if (info == null) {
                    info = LandscapeInfo(id)
                    LandscapeInfoCollection.put(info)
                }
                repository.readInfo(info, d)
            }
            // A failure reading the options JSON is reported but does not fail the task.
            try {
                repository.readOptionsJson()
            } catch (e: Exception) {
                CrashlyticsFacade.reportException(e)
            }

            Log.debug(
                LOG_TAG,
                "readFromDatabase: ${list.size} records in ${Platform.timeMillis() - time} ms"
            )
        }
    }

    class WriteOptionsJsonTask(private val jsonText: String?) : ScopedTask(Platform.workerScope()) {

        override fun doRun() {
            val db = MpOptionsDatabaseAccess.INSTANCE.db
            db.transaction {
                afterCommit {}
                afterRollback {}
                // Null text writes nothing, so any stored "landscape" entry is left as it was.
                if (jsonText != null) {
                    db.jsonMapQueries.insertJsonMap("landscape", jsonText)
                }
            }
        }
    }
}
