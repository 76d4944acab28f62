/*
 * Loads the location manager's state from the options database in two stages. First, an inner
 * DbLoadTask reads the stored "location" JSON and, under the ALL policy, every saved location
 * info, all inside one transaction. Its finish callback then clears the manager and the cache,
 * caches the loaded infos and passes the JSON to the repository. Under HOME, the callback instead
 * adds a child task that loads only the home location's info. LocationInfoCache.isLoading stays
 * true from doInit until doFinish. infoLoadPolicy must be set before doInit, since doInit copies
 * it into the DbLoadTask.
 */
package yo.lib.mp.model.location

import app.services.CrashlyticsFacade
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.Task3
import rs.lib.mp.task.ScopedTask
import rs.lib.mp.task.TaskEvent
import core.Log
import core.Platform
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

/**
 * Load location manager task with options to load just home location
 */
class LocationManagerLoadTask(val locationManager: LocationManager) : Task3() {
    var infoLoadPolicy = InfoLoadPolicy.ALL

    /**
     * Clearing first means the manager and cache end up holding only what this load read. Under
     * HOME, the repository's readJson gets false as its second argument.
     */
    private fun onDbLoadFinish(e: TaskEvent) {
        val dbLoadTask = e.task as DbLoadTask
        locationManager.clear()
        LocationInfoCache.clear()
        if (infoLoadPolicy == InfoLoadPolicy.ALL) {
            addLocationInfos(dbLoadTask.locationMap)
        }
        dbLoadTask.json?.let {
            locationManager.repository.readJson(it, infoLoadPolicy == InfoLoadPolicy.ALL)
        }

        if (infoLoadPolicy == InfoLoadPolicy.HOME) {
            val homeId = locationManager.resolveHomeId()
            // The pending home flag is switched off while the home info loads and restored to its
            // saved value when that child task finishes, so a home change flagged before the load
            // survives it.
            val isHomeChangePending = locationManager.delta?.home ?: false
            Log.i("load home info, homeId=${homeId}, isHomeChangePending=$isHomeChangePending")
            if (isHomeChangePending) locationManager.delta?.home = false
            val homeLoadTask = yo.lib.mp.model.location.LocationInfoLoadTask(homeId)
            homeLoadTask.isLocationExpectedOnDisk = true
            homeLoadTask.onFinishCallbackFun = { e1 ->
                locationManager.delta?.home = isHomeChangePending
            }
            add(homeLoadTask)
        }
    }

    /**
     * Drops the manager's reference to this task once it has finished.
     */
    override fun doAfterFinish() {
        super.doAfterFinish()
        locationManager.loadTask = null
    }

    override fun doFinish(e: TaskEvent) {
        LocationInfoCache.isLoading = false
        // Only a started manager gets a delta with all set and is applied; otherwise finishing
        // just ends the loading state.
        if (locationManager.isStarted) {
            locationManager.requestDelta().all = true
            locationManager.apply()
        }
    }

    override fun doInit() {
        LocationInfoCache.isLoading = true
        val dbLoadTask = DbLoadTask()
        dbLoadTask.infoLoadPolicy = infoLoadPolicy
        dbLoadTask.onFinishCallbackFun = this::onDbLoadFinish
        add(dbLoadTask)
    }

    /**
     * Puts copies of the loaded infos into the cache, linking each district to its city info.
     */
    private fun addLocationInfos(infos: HashMap<String, LocationInfo>) {
        Platform.getThreadController().checkThread()
        // The cache gets copies rather than the DbLoadTask's own objects, which that task clears
        // from its map after it finishes.
        val tmp = LinkedHashMap<String, LocationInfo>()
        for ((key, value) in infos) {
            tmp.put(key, value.copy())
        }
        val iterator = tmp.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next();
            val locationId = entry.key
            val info = entry.value
            info.threadController = Platform.getThreadController()
            val serverInfo = info.serverInfo
            if (serverInfo.isDistrict) {
                val cityId = LocationId.normalizeIdOrNull(serverInfo.cityId)
                // A district's city is looked up in the cache first, then in this batch. For
                // example, if district d names city c, which is not cached yet but is in the
                // batch, c is cached before d. When the loop later reaches c, the check below
                // skips it because c is already cached.
                var cityInfo = LocationInfoCache.getOrNull(cityId)
                if (cityInfo != null) {
                    cityInfo.threadController = Platform.getThreadController()
                }
                if (cityInfo == null) {
                    cityInfo = tmp[cityId]
                    if (cityInfo == null) {
                        CrashlyticsFacade.setString("id", locationId)
                        CrashlyticsFacade.setString("cityId", cityId)
                        CrashlyticsFacade.recordException(IllegalStateException("cityInfo missing"))
                        // A missing city is reported and only this district is left uncached;
                        // the rest of the batch is still cached.
                        continue
                    }
                    LocationInfoCache.put(cityInfo)
                }
                info.cityInfo = cityInfo
            }
            // An id that is already cached is left as it is, so a city cached early for a district
            // is not replaced.
            if (LocationInfoCache.getOrNull(locationId) == null) {
                LocationInfoCache.put(info)
            }
        }
    }


    class DbLoadTask : ScopedTask(Platform.getTaskScope()) {
        val locationMap = HashMap<String, LocationInfo>()

        lateinit var infoLoadPolicy: InfoLoadPolicy
        var json : JsonObject? = null

        /**
         * Releases the loaded JSON and infos after the task finishes.
         */
        override fun doAfterFinish() {
            super.doAfterFinish()
            json = null
            locationMap.clear()

        }

        override fun doRun() {
            val db = MpOptionsDatabaseAccess.INSTANCE.db

            try {
                // Both reads share one transaction, and a rollback ends the task with an error.
                db.transaction {
                    afterRollback {
                        CrashlyticsFacade.Companion.recordException(IllegalStateException("jsonMap transaction error, LocationManager properties were not loaded."))
                        errorFinish(
                            RsError("error", "Error")
                        )
                    }
                    afterCommit {
                    }
                    try {
                        val jsonMap = db.jsonMapQueries.getJsonMap("location").executeAsOneOrNull()
                        val jsonString = jsonMap?.json
                        if (jsonString != null) {
                            json = JsonHelper.parseObject(jsonString)
                        }
                        if (infoLoadPolicy == InfoLoadPolicy.ALL) {
                            for (locationInfoMap in db.locationQueries.getAll().executeAsList()) {
                                val locationInfo = LocationInfo.parseJsonString(locationInfoMap.json)
                                if (locationInfo != null) {
                                    locationMap.put(locationInfoMap.locationId, locationInfo)
                                }
                            }
                        }
                    }
                    catch (e: java.lang.Exception) {
                        // Rethrowing makes the transaction roll back; the outer catch then reports
                        // the exception and does not rethrow it.
                        Log.error(e.stackTraceToString())
                        throw e
                    }
                }
            }
            catch (e: Exception) {
                CrashlyticsFacade.Companion.recordException(e)
            }
        }
    }

    /**
     * ALL loads every stored location info, while HOME skips them and loads only the home location
     * through a separate child task.
     */
    enum class InfoLoadPolicy {
        ALL, HOME
    }
}
