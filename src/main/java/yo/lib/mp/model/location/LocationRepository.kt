/*
 * Persists the location manager's state to the options database and restores it from JSON.
 * Listeners on LocationInfoCache queue added or changed ids in writeList and removed ids in
 * deleteList, and scheduleWriteJson flags the properties JSON. Each change activates a deferred
 * validate, which turns all pending work into one WriteTask that runs a database transaction on
 * the platform scope. Only one write task runs at a time: its finish listener starts the next one
 * if more work was queued meanwhile, and writeTransactionTask stays running across the whole
 * chain. All queue and task state is handled on the main thread.
 */
package yo.lib.mp.model.location

import app.services.CrashlyticsFacade
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.EmptyTask
import rs.lib.mp.task.ScopedTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.DeferredAction
import json.toJsonObject
import core.DebugFlags
import core.Log
import core.Platform
import yo.lib.mp.model.database.MpOptionsDatabaseAccess
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class LocationRepository(val locationManager: LocationManager) {
    /**
     * Set by scheduleWriteJson and cleared when a write task takes its snapshot of the properties
     * JSON.
     */
    private var _isJsonWritePending: Boolean = false
    /**
     * True while readPropertiesJson assigns manager properties.
     */
    var isReadingProperties = false
    /**
     * Set when a strict read skips a recent location whose info is not in LocationInfoCache;
     * nothing here clears it again.
     */
    var isInfoMissingForRecentOnRead: Boolean = false
        private set

    /**
     * Running while location data is being written to the database.
     */
    val writeTransactionTask = EmptyTask()

    /**
     * Ids whose cached info must be inserted on the next write; replaced by a fresh list each time
     * a write task is created.
     */
    private var writeList = ArrayList<String>()
    /**
     * Ids to delete on the next write; the list object itself is handed to the write task and the
     * field gets a new one.
     */
    private var deleteList = ArrayList<String>()
    /**
     * Activated after every queue change; validate itself ignores activations while a write is
     * running.
     */
    private val validateAction = DeferredAction(::validate, "${LOG_TAG}.validate")
    /**
     * Non-null from the moment validate starts a write until the finish listener finds nothing
     * left to write.
     */
    private var currentWriteTask: Task2? = null

    init {
        Platform.getMainThreadController().assertThread()
        // The check calls make any cache event delivered while LocationInfoCache is loading fail
        // with IllegalStateException.
        LocationInfoCache.onInfoAdded.add {
            check(!LocationInfoCache.isLoading)
            onLocationInfoAdded(it)
        }
        LocationInfoCache.onInfoRemoved.add {
            check(!LocationInfoCache.isLoading)
            onLocationInfoRemoved(it)
        }
        LocationInfoCache.onChange.add {
            check(!LocationInfoCache.isLoading)
            // One change event can carry deltas for several ids; each id is looked up again in the
            // cache and queued.
            val delta = (it as Event).data as LocationInfoCache.Delta
            for (infoDelta in delta.infoDeltas) {
                onLocationInfoChange(LocationInfoCache.get(infoDelta.id))
            }
        }
    }

    private fun assertMainThread() {
        Platform.getMainThreadController().assertThread()
    }

    /**
     * Returns null when nothing is pending. Otherwise it snapshots the pending state: info JSON is
     * serialized from the cache now, the delete list is handed over, and the properties JSON is
     * formatted now. Changes arriving later land in the fresh lists and flag and go into the next
     * task. Requires the location manager to be started.
     */
    private fun createWriteTaskIfRequired(): WriteTask? {
        check(locationManager.isStarted)
        var isWritePending = deleteList.isNotEmpty()
        val infoParcels =
            if (writeList.isNotEmpty()) {
                isWritePending = true
                LocationInfoParcel.listFromIds(writeList)
            } else null
        val jsonText =
            if (_isJsonWritePending) {
                isWritePending = true
                formatJson()
            } else null
        if (!isWritePending) return null
        // Keeps the old list for the task before the field is replaced.
        val deleteList = this.deleteList
        this.writeList = ArrayList()
        this.deleteList = ArrayList()
        _isJsonWritePending = false
        val task = WriteTask(infoParcels, deleteList, jsonText)
        task.name = "${LOG_TAG}.write"
        // The listener detaches itself again in onWriteTaskFinish.
        task.onFinishSignal.add(onWriteTaskFinish)
        return task
    }

    private fun onLocationInfoAdded(info: LocationInfo) {
        assertMainThread()
        writeList.add(info.id)
        validateAction.activate()
    }

    private fun onLocationInfoChange(info: LocationInfo) {
        assertMainThread()
        Log.debug(LOG_TAG, "onLocationInfoChanged: ${info.id}")
        scheduleWriteLocationInfo(info.id)
    }

    private fun onLocationInfoRemoved(info: LocationInfo) {
        assertMainThread()
        Log.debug(LOG_TAG, "onLocationInfoRemoved: ${info.id}")
        scheduleDelete(info.id)
    }

    /**
     * Restores manager properties from the top-level JSON object; null input does nothing. With
     * strict set, ids that LocationInfoCache cannot resolve are dropped or replaced; without it
     * they are assigned as read.
     */
    private fun readPropertiesJson(loc: JsonObject?, strict: Boolean) {
        assertMainThread()
        if (loc == null) return
        isReadingProperties = true
        locationManager.isGeoLocationOn = JsonHelper.getBoolean(loc, "geoLocationEnabled", false)
        val geoJson =
            (JsonHelper.getByPath(loc, "geoLocation"))?.toJsonObject()
        val lastGeoJson =
            (JsonHelper.getByPath(loc, "lastGeoLocation"))?.toJsonObject()
        // Geo info is read and applied only when at least one of the two objects is present, so
        // absent keys leave the current geo info untouched.
        if (geoJson != null || lastGeoJson != null) {
            locationManager.geoLocationInfo.readJson(geoJson, lastGeoJson,)
            locationManager.geoLocationInfo.apply()
        }
        val ipJson = (JsonHelper.getByPath(loc, "ipLocation"))?.toJsonObject()
        if (ipJson != null) {
            // Creates ipLocationInfo the first time ipLocation JSON appears.
            var info = locationManager.ipLocationInfo
            if (info == null) {
                info = IpLocationInfo()
                locationManager.ipLocationInfo = info
            }
            info.readJson(ipJson)
        }
        var fixedHomeId = JsonHelper.getString(loc, "homeLocationId")
        if (fixedHomeId != null) {
            val homeLocationInfo = LocationInfoCache.getOrNull(fixedHomeId)
            // In strict mode a home id missing from the cache is discarded: fixedHomeId is not
            // assigned, and the null feeds the selectedId fallback below.
            if (homeLocationInfo == null && strict) {
                Log.warn("home not found in LocationInfoCache, homeId=$fixedHomeId")
                fixedHomeId = null
            } else {
                try {
                    locationManager.fixedHomeId = fixedHomeId
                    Log.info("locationManager.fixedHomeId=${locationManager.fixedHomeId}, homeId=$fixedHomeId")
                } catch (t: DuplicateRecentLocationException) {
                    Log.error(t)
                    CrashlyticsFacade.recordException(t)
                    fixedHomeId = null
                }
            }
        }
        var selectedId = JsonHelper.getString(loc, "selectedId")
        if (selectedId != null) {
            val resolvedSelectedId = locationManager.resolveId(selectedId)
            val selectedLocationInfo = LocationInfoCache.getOrNull(resolvedSelectedId)
            // The lookup uses the resolved id, but the raw id is what gets stored. Example: in
            // strict mode with an unresolvable selectedId and no valid home id, "#home" is stored;
            // with a valid home "gn:1", "gn:1" is stored.
            if (selectedLocationInfo == null && strict) {
                Log.warn("selectedId not found in LocationInfoCache, resolvedSelectedId=$resolvedSelectedId")
                selectedId =
                    if (fixedHomeId != null) fixedHomeId else "#home"
            }
            locationManager.selectedId = selectedId
        }
        isReadingProperties = false
    }

    /**
     * Rebuilds recentLocations from the "location" array, reading at most 70 entries. Entries that
     * are not objects, whose info is missing in strict mode, or whose id is already in
     * recentLocationMap are reported and skipped. An entry without an id throws, and a normalized
     * id that does not start with "gn:" fails the check.
     */
    private fun readRecentLocationsJson(result: JsonObject?, strict: Boolean) {
        assertMainThread()
        if (result == null) return
        val locArray = JsonHelper.getByPath(result, "location") as JsonArray
        val maxIndex = locArray.size.coerceAtMost(70)
        locationManager.recentLocations = ArrayList<String>()
        var firstRecentIndex: Int = -1
        var lastFavoriteIndex: Int = -1
        var needSort: Boolean = false
        // Indices are positions in the JSON array, so skipped entries still count.
        for (i in 0..<maxIndex) {
            val ob: JsonElement = locArray.get(i)
            if (ob !is JsonObject) {
                val ce = CrashlyticsFacade
                ce.setString("ob", ob.toString())
                ce.recordException(IllegalStateException("LocationManager.readRecentLocationsJson()"))
                continue
            }
            val loc: JsonObject = locArray.get(i) as JsonObject
            var id: String = JsonHelper.getString(loc, "id") ?: throw NullPointerException("id is null")
            val favorite: Boolean = JsonHelper.getBoolean(loc, "isFavorite", false)
            id = LocationId.normalizeIdNotNull(id)
            if (strict && LocationInfoCache.getOrNull(id) == null) {
                Log.warn("LocationManager.readRecentLocationsJson() info missing, location restore skipped, id=$id")
                val ce = CrashlyticsFacade
                ce.setString("id", id)
                ce.recordException(IllegalStateException("info missing, location restore skipped"))
                isInfoMissingForRecentOnRead = true
                continue
            }
            check(id.startsWith("gn:")) { "gn missing, id=$id" }
            if (locationManager.recentLocationMap.get(id) != null) {
                val ce = CrashlyticsFacade
                ce.setString("id", id)
                ce.recordException(IllegalStateException("Location is already added"))
                continue
            }
            // Tracks the last favorite and the first non-favorite; a favorite after the first
            // non-favorite breaks the favorites-first order.
            if (favorite) {
                lastFavoriteIndex = i
            } else if (!favorite && firstRecentIndex == -1) {
                firstRecentIndex = i
            }
            if (lastFavoriteIndex != -1 && firstRecentIndex != -1) {
                if (DebugFlags.DEBUG) check(lastFavoriteIndex < firstRecentIndex) { "Recent locations must be located below favorites" }
                if (lastFavoriteIndex > firstRecentIndex) {
                    //will be shown in crash list
                    val ce = CrashlyticsFacade
                    ce.setString("f_r", lastFavoriteIndex.toString() + ", " + firstRecentIndex)
                    ce.recordException(RuntimeException("Recent locations must be located below favorites"))
                }
                // Set as soon as both kinds have appeared, even when the order is already correct.
                needSort = true
            }
            locationManager.recentLocations.add(id)
            locationManager.recentLocationMap.put(id, LocationManager.RecentLocation(favorite))
        }
        // Puts favorites before the rest. Example: [A fav, B, C fav] reports the misplacement at C
        // and sorts to [A, C, B]; in debug builds the check throws at C instead. sortWith is
        // stable, so the order within each group is kept.
        if (needSort) {
            val list = locationManager.recentLocations
            if (list.size > 1) {
                list.sortWith(
                    Comparator { o1: String, o2: String ->
                        val f1 = if (checkNotNull(locationManager.recentLocationMap.get(o1)).isFavorite) 0 else 1
                        val f2 = if (checkNotNull(locationManager.recentLocationMap.get(o2)).isFavorite) 0 else 1
                        compareValues<Int>(f1, f2)
                    })
            }
        }
    }

    /**
     * Removing the id from writeList stops the same batch from reinserting info that is being
     * deleted. An id re-added after deletion is queued for write while staying in deleteList;
     * deletes run before inserts, so it ends up stored.
     */
    private fun scheduleDelete(id: String) {
        if (!deleteList.contains(id)) deleteList.add(id)
        writeList.remove(id)
        validateAction.activate()
    }

    private fun scheduleWriteLocationInfo(id: String) {
        if (!writeList.contains(id)) writeList.add(id)
        validateAction.activate()
    }

    /**
     * Does nothing while a write is running; onWriteTaskFinish picks up whatever was queued
     * meanwhile.
     */
    private fun validate() {
        assertMainThread()
        if (currentWriteTask != null) return
        val task = createWriteTaskIfRequired()
        if (task == null) return
        // writeTransactionTask is restarted for each new chain of writes and marked done only when
        // the chain ends.
        writeTransactionTask.isRestartAllowed = true
        writeTransactionTask.start()
        currentWriteTask = task
        task.start()
    }

    /**
     * geoLocationEnabled is written with the same false default that readPropertiesJson uses.
     * geoLocation is always written, ipLocation only when that info exists.
     */
    private fun writePropertiesJson(loc: MutableMap<String, JsonElement>) {
        assertMainThread()
        JsonHelper.putBooleanIfChanged(
            loc,
            "geoLocationEnabled",
            locationManager.isGeoLocationOn,
            false
        )
        JsonHelper.putString(loc, "homeLocationId", locationManager.fixedHomeId)
        JsonHelper.putString(loc, "selectedId", locationManager.selectedId)
        val geoLocation: MutableMap<String, JsonElement> = mutableMapOf()
        locationManager.geoLocationInfo.writeJson(geoLocation)
        loc.put("geoLocation", JsonObject(geoLocation))
        val info = locationManager.ipLocationInfo
        if (info != null) {
            val map: MutableMap<String, JsonElement> = mutableMapOf()
            info.writeJson(map)
            loc.put("ipLocation", JsonObject(map))
        }
    }

    /**
     * Writes recent locations in list order as objects with "id" and, for favorites only,
     * "isFavorite", matching the false default on read. Ids without cached info are left out. The
     * favorites-first check repeats the one used on read, but here it only reports and never
     * sorts.
     */
    private fun writeRecentLocationsJson(loc: MutableMap<String, JsonElement>) {
        Log.debug(
            "LocationManager",
            "writeRecentLocationsJson: ${locationManager.recentLocations.size}"
        )
        val locArray: MutableList<JsonElement> = mutableListOf()
        loc.put("location", JsonArray(locArray))
        val idMap: MutableList<String> = mutableListOf()
        val length: Int = locationManager.recentLocations.size
        var firstRecentIndex: Int = -1
        var lastRecentIndex: Int = -1
        for (i in 0..<length) {
            val id = locationManager.recentLocations.get(i)
            val item = checkNotNull(locationManager.recentLocationMap.get(id))
            val info = LocationInfoCache.getOrNull(id)
            if (info == null) continue
            val locObject: MutableMap<String, JsonElement> = mutableMapOf()
            JsonHelper.putString(locObject, "id", id)
            val favorite: Boolean = item.isFavorite
            if (favorite) {
                lastRecentIndex = i
            } else if (!favorite && firstRecentIndex == -1) {
                firstRecentIndex = i
            }
            if (lastRecentIndex != -1 && firstRecentIndex != -1) {
                if (DebugFlags.DEBUG) check(lastRecentIndex < firstRecentIndex) { "Recent locations must be located below favorites" }
                if (lastRecentIndex > firstRecentIndex) {
                    //will be shown in crash list
                    val ce = CrashlyticsFacade
                    ce.setString("f_r", lastRecentIndex.toString() + ", " + firstRecentIndex)
                    ce.recordException(RuntimeException("Recent locations must be located below favorites"))
                }
            }
            if (favorite) {
                JsonHelper.putBooleanIfChanged(locObject, "isFavorite", true, false)
            }
            // Under ASSERTIONS a repeated id fails the check.
            if (DebugFlags.ASSERTIONS) {
                if (idMap.contains(id)) check(false) { "Duplicate location $id" }
                idMap.add(id)
            }
            locArray.add(JsonObject(locObject))
        }
    }

    /**
     * Produces the text that write tasks store: manager properties at the top level plus a
     * "recentLocations" object holding the "location" array, the same shape readJson expects.
     */
    fun formatJson(): String {
        val loc: MutableMap<String, JsonElement> = mutableMapOf()
        writePropertiesJson(loc)
        val recentLocationsJson: MutableMap<String, JsonElement> = mutableMapOf()
        writeRecentLocationsJson(recentLocationsJson)
        JsonHelper.putObject(loc, "recentLocations", JsonObject(recentLocationsJson))
        return JsonHelper.stringify(JsonObject(loc))
    }

    /**
     * Recent locations are read before properties, so they are in place when fixedHomeId and
     * selectedId are assigned.
     */
    fun readJson(parent: JsonObject, strict: Boolean) {
        readRecentLocationsJson(JsonHelper.getObject(parent, "recentLocations"), strict)
        readPropertiesJson(parent, strict)
    }

    /**
     * Schedules LocationManager properties write.
     */
    fun scheduleWriteJson() {
        // The properties JSON is formatted only when the write task is created, so calls made
        // before then share one write.
        _isJsonWritePending = true
        validateAction.activate()
    }

    /**
     * Holds snapshots taken on the main thread and applies them in one database transaction:
     * deletes first, then inserts, then the properties JSON under the key "location".
     */
    private inner class WriteTask(
        private val infoParcels: List<LocationInfoParcel>?,
        private val deleteList: List<String>,
        private val jsonText: String?
    ) :
        ScopedTask(Platform.getScope()) {

        override fun doRun() {
            val db = MpOptionsDatabaseAccess.INSTANCE.db
            db.transaction {
                // A rollback only records an exception. The snapshot is not queued again, so that
                // state stays unsaved until a later change schedules another write.
                afterRollback {
                    CrashlyticsFacade.recordException(
                        IllegalStateException(
                            "LocationRepository transaction error, " +
                                "LocationManager state was not saved."
                        )
                    )
                }
                afterCommit {
                }
                for (id in deleteList) {
                    db.locationQueries.deleteLocation(id)
                }
                if (infoParcels != null) {
                    for (locationInfoParcel in infoParcels) {
                        // A failing insert is recorded and the loop moves on to the next parcel.
                        try {
                            db.locationQueries.insertLocation(locationInfoParcel.id, locationInfoParcel.json)
                        } catch (t: Exception) {
                            CrashlyticsFacade.recordException(t)
                        }
                    }
                }
                if (jsonText != null) {
                    db.jsonMapQueries.insertJsonMap("location", jsonText)
                }
            }
        }
    }

    /**
     * Chains another write when writes, deletes or JSON are still pending.
     */
    private val onWriteTaskFinish = object : ObjectEventListener<TaskEvent> {
        // Runs on the main thread after each write task finishes. If work was queued during the
        // write, a new task is chained and writeTransactionTask keeps running. Otherwise the chain
        // ends and writeTransactionTask is marked done.
        override fun onEvent(value: TaskEvent) {
            assertMainThread()
            checkNotNull(currentWriteTask).onFinishSignal.remove(this)
            if (writeList.size != 0 || deleteList.size != 0 || _isJsonWritePending) {
                Log.debug(LOG_TAG, "restarting write task ...")
                createWriteTaskIfRequired()?.let {
                    writeList = ArrayList()
                    currentWriteTask = it
                    it.start()
                }
                return
            }
            currentWriteTask = null
            writeTransactionTask.done()
        }
    }

    /**
     * Id paired with its info, serialized to JSON at snapshot time.
     */
    data class LocationInfoParcel(val id: String, val json: String) {
        companion object {
            /**
             * Uses LocationInfoCache.get, so it expects every id to still be in the cache when the
             * write task is created.
             */
            fun listFromIds(ids: List<String>): List<LocationInfoParcel> {
                val parcels = mutableListOf<LocationInfoParcel>()
                for (id in ids) {
                    val info = LocationInfoCache.get(id)
                    parcels.add(LocationInfoParcel(id, info.toJsonString()))
                }
                return parcels
            }
        }
    }


    companion object {
        private const val LOG_TAG = "LocationRepository"
    }
}
