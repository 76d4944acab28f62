/*
 * Resolves a LocationInfo for a request by trying LocationInfoCache first, then a
 * LocationInfoDbLoadTask, and otherwise downloading the location's JSON from YoServer. doInit
 * picks the route. After a successful primary download, the location node is kept in
 * primaryLocationNode. The city named in its "city" field is then looked up in the cache, then in
 * the database, and is downloaded if neither has it. Every download route ends in
 * onDownloadFinish, which merges the node into a cached or new LocationInfo, attaches the city,
 * moves the landscape id to the city and records landscape changes in the delta.
 * primaryLocationNode must be set before the city steps run, because they read it back.
 */
package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonObject
import util.NameHashes
import app.download.UrlUtils
import app.services.CrashlyticsFacade
import rs.lib.mp.RsError
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.Task2
import rs.lib.mp.task.Task3
import rs.lib.mp.task.TaskEvent
import json.JsonConverter
import core.Log
import core.Platform
import i18n.Localizer
import yo.lib.mp.model.server.YoServer

/**
 * Loads LocationInfo from the memory cache, the database or the server. Downloaded locations are put to
 * LocationInfoCache.
 */
class LocationInfoLoadTask : Task3 {
    val request: LocationInfoRequest
    /**
     * When true, a database miss in onDbLoadFinish throws instead of falling back to a download.
     */
    var isLocationExpectedOnDisk = false
    @JvmField
    var manual = false
    @JvmField
    var altitude = Double.NaN
    @JvmField
    var accuracy = Float.NaN
    /**
     * The result. It is set from the cache in doInit, from the database in onDbLoadFinish, or by
     * onDownloadFinish after a download, and it can stay null when nothing is found.
     */
    var info: LocationInfo? = null
        private set
    private var primaryLocationNode: JsonObject? = null
    /**
     * Only read for the diagnostic message in onDownloadFinish.
     */
    private var onPrimaryTaskFinishCalled = false
    private var primaryDownloadTask: JsonDownloadTask? = null
    private var cityDownloadTask: JsonDownloadTask? = null

    constructor(request: LocationInfoRequest) {
        this.request = request
        Platform.getInstance().init()
        name = "LocationInfoLoadTask"
        label = "Loading location details..."
    }

    constructor(id: String) : this(LocationInfoRequest(id))

    /**
     * Builds a request for the city that carries over the background, force-update and client-item
     * settings, then queues its download; onCityTaskFinish handles the result. A missing
     * clientItem is reported, but the download still goes ahead.
     */
    private fun downloadCityInfo(cityId: String) {
        val cityRequest = LocationInfoRequest(cityId)
        cityRequest.isBackground = request.isBackground
        cityRequest.isForceUpdate = request.isForceUpdate
        if (request.clientItem == null) {
            CrashlyticsFacade.recordException(IllegalStateException("myRequest.clientItem missing"))
        }
        cityRequest.clientItem = request.clientItem
        cityRequest.isBackground = request.isBackground
        val cityUrl = createUrlRequest(cityRequest)
        val cityTask = JsonDownloadTask(cityUrl)
        cityTask.manual = manual
        cityTask.userCanRetryAfterError = userCanRetryAfterError
        cityTask.onFinishSignal.add(onCityTaskFinish)
        add(cityTask)
        cityDownloadTask = cityTask
    }

    /**
     * Compares the server's landscape list with the list held before this refresh, and adds to the
     * delta every server item that is new or has a higher version. Matching uses indexOf, so it
     * follows LandscapeItem equality. Example: the client list holds an item at version 3 and the
     * server sends it at version 4, so the item is marked reload-required and added. An item
     * absent from the client list is marked new instead. Nothing happens if either list is null.
     */
    private fun checkLandscapeUpdates(info: LocationInfo, updatedClientList: Array<ServerLocationInfo.LandscapeItem>?) {
        val serverInfo = info.serverInfo
        val landscapeItems = serverInfo.landscapeItems
        if (landscapeItems == null || updatedClientList == null) {
            return
        }
        val delta = info.requestDelta()
        val updatedList = listOf(*updatedClientList)
        for (serverItem in landscapeItems) {
            val itemIndex = updatedList.indexOf(serverItem)
            if (itemIndex == -1) {
                serverItem.setNew(true)
                delta.landscapeItems.add(serverItem)
                Log.log("LocationInfoLoadTask.checkLandscapeUpdates(), new landscape found ${serverItem.getShortId()}")
                continue
            }
            val clientItem = updatedClientList[itemIndex]
            // Reset first, so a flag left from an earlier comparison does not stay set when the
            // versions match.
            serverItem.setReloadRequired(false)
            if (clientItem.version < serverItem.version) {
                serverItem.setReloadRequired(true)
                delta.landscapeItems.add(serverItem)
            }
        }
    }

    /**
     * A cancelled city download cancels this whole task. A failed one just returns, so this path
     * leaves info unset.
     */
    private val onCityTaskFinish = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            val task = value.task as JsonDownloadTask
            Log.log("LocationInfoLoadTask.onCityTaskFinish(), success=" + task.isSuccess + ", json...\n" + task.json)
            if (task.isCancelled) {
                if (!isCancelled) {
                    cancel()
                }
                return
            }
            if (!task.isSuccess) {
                return
            }
            val json = task.json
            val node = if (json != null) JsonConverter.toJsonObject(json) else null

            this@LocationInfoLoadTask.onCityTaskSuccess(node)
        }
    }

    /**
     * Uses onFinishCallback rather than a signal listener; onPrimaryDownloadFinish picks up the
     * result.
     */
    private fun downloadPrimary() {
        val url = createUrlRequest(request)
        val primaryTask = JsonDownloadTask(url)
        primaryTask.manual = manual
        primaryTask.userCanRetryAfterError = userCanRetryAfterError
        primaryTask.onFinishCallback = onPrimaryDownloadFinish
        add(primaryTask)
        this.primaryDownloadTask = primaryTask
    }

    /**
     * On a database hit for a district, the city must be attached and its digest must equal the
     * district's cityDigest, otherwise check throws. On a miss, the task downloads unless the
     * location was expected on disk.
     */
    private fun onDbLoadFinish(event: TaskEvent) {
        val loadTask = event.task as LocationInfoDbLoadTask
        val info = loadTask.info
        this.info = info
        if (info != null) {
            if (info.serverInfo.isDistrict) {
                val cityInfo = checkNotNull(info.cityInfo)
                check(info.serverInfo.cityDigest == cityInfo.serverInfo.digest)
            }
            return
        }
        if (isLocationExpectedOnDisk) {
            CrashlyticsFacade.setString("locationId", request.id)
            throw IllegalStateException("LocationInfo not found, but expected on disk")
        }
        downloadPrimary()
    }

    private fun onCityDbLoadFinish(event: TaskEvent) {
        val loadTask = event.task as LocationInfoDbLoadTask
        onCityInfoLoadFinish(loadTask.info)
    }

    /**
     * Reuses a cached or stored city only if its digest equals the primary node's e_city_digest,
     * and downloads it again otherwise. Example: the node says "abc" and the stored city has
     * "abd", so downloadCityInfo runs. When the node carries no digest, the stored city is
     * accepted and the absence is reported.
     */
    private fun onCityInfoLoadFinish(cityInfo: LocationInfo?) {
        val node = checkNotNull(primaryLocationNode)
        val cityId = checkNotNull(JsonHelper.getString(node, "city"))
        if (cityInfo == null) {
            downloadCityInfo(cityId)
            return
        }

        val cityDigest = JsonHelper.getString(node, "e_city_digest")
        if (cityDigest != null) {
            if (cityInfo.serverInfo.digest != cityDigest) {
                downloadCityInfo(cityId)
                return
            }
        } else {
            val reporter = CrashlyticsFacade
            reporter.setString("request", request.toString())
            reporter.recordException(IllegalStateException("LocationInfoLoadTask.onPrimaryTaskSuccess(), city digest missing"))
        }
        onDownloadFinish(cityInfo)
    }

    private val onPrimaryDownloadFinish = object: Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task as JsonDownloadTask
            // Set before the success check, so the diagnostics in onDownloadFinish show the
            // callback ran even for a failed download.
            onPrimaryTaskFinishCalled = true
            if (!task.isSuccess) {
                return
            }
            // Only reported here; the type check below then ends the task with an error, because
            // null is not a JsonObject.
            if (task.json == null) {
                CrashlyticsFacade.apply {
                    setBoolean("task.isCancelled", task.isCancelled)
                    setString("task.getUri()", task.url)
                    recordException(IllegalStateException("task.getJson() is null, though task is success"))
                }
            }
            val json = task.json
            val node = if (json is JsonObject) JsonConverter.toJsonObject(json) else {
                errorFinish(RsError("error", Localizer.translate("Error"), "Not a json object"))
                return
            }
            onPrimaryTaskSuccess(task, node)
        }
    }

    /**
     * The city response must contain an "l" object, otherwise this throws. A city already in the
     * cache is updated in place and its delta marked as wholly changed. Otherwise a new
     * LocationInfo is built and put into the cache. Either way it is passed to onDownloadFinish as
     * the city.
     */
    private fun onCityTaskSuccess(cityNode: JsonObject?) {
        val locationNode = JsonHelper.getObject(cityNode, "l")

        if (locationNode == null) {
            throw IllegalStateException("""
                locationNode is null, myCityTask.url=${cityDownloadTask?.url}, json...
                $cityNode
                """.trimIndent())
        }
        var info = LocationInfoCache.getOrNull(LocationId.normalizeIdOrNull(JsonHelper.getString(locationNode, "id")))
        if (info != null) {
            info.serverInfo.readServerNode(locationNode)
            info.requestDelta().all = true
        }
        else {
            val cityServerInfo = ServerLocationInfo(locationNode)
            info = LocationInfo(cityServerInfo)
            LocationInfoCache.put(info)
        }
        onDownloadFinish(info)
    }

    /**
     * Location json has been downloaded.
     */
    private fun onPrimaryTaskSuccess(task: JsonDownloadTask, json: JsonObject?) {
        if (json == null) {
            throw IllegalStateException("json is null")
        }
        val locationNode = JsonHelper.getObject(json, "l")
        val id = LocationId.normalizeIdOrNull(JsonHelper.getString(locationNode, "id"))
        if (id == null) {
            CrashlyticsFacade.setString("url", task.url)
            throw IllegalStateException("""
                id is null
                locationNode...
                ${JsonHelper.stringify(locationNode)}, json...
                $json
                """.trimIndent())
        }

        /**
         * Save the location node, it is read again for the city digest comparison and in onDownloadFinish().
         */
        primaryLocationNode = locationNode

        /**
         * Extract city information.
         */
        val cityId = JsonHelper.getString(locationNode, "city")
        // With no city field there is no city to attach, so the task finishes with null city info.
        if (cityId == null) {
            onDownloadFinish(null)
            return
        }

        /**
         * First check in-memory cache
         */
        val cityInfo = LocationInfoCache.getOrNull(cityId)
        if (cityInfo != null) {
            onCityInfoLoadFinish(cityInfo)
            return
        }

        /**
         * Then check disk cache
         */
        val loadTask = LocationInfoDbLoadTask(cityId)
        // addOnce removes the listener after the first finish event.
        loadTask.onFinishSignal.addOnce(::onCityDbLoadFinish)
        add(loadTask)
    }

    /**
     * Builds the final info from primaryLocationNode; every caller runs after onPrimaryTaskSuccess
     * has stored it. A node without a usable id is reported and the task returns without setting
     * info.
     */
    private fun onDownloadFinish(cityInfo: LocationInfo?) {
        val locationNode = primaryLocationNode ?: throw IllegalStateException(
            "primaryLocationNode is null, request=$request, onPrimaryTaskFinishCalled=$onPrimaryTaskFinishCalled, primaryTask.isSuccess=${primaryDownloadTask?.isSuccess ?: "null"}")
        val locationId = LocationId.normalizeIdOrNull(JsonHelper.getString(locationNode, "id"))
        if (locationId == null) {
            CrashlyticsFacade.apply {
                setString("request", request.toString())
                setString("node", JsonHelper.stringify(primaryLocationNode))
                val error = IllegalStateException("LocationInfoLoadTask.doFinish(), node.id is null")
                recordException(error)
            }
            return
        }

        var info = LocationInfoCache.getOrNull(locationId)
        // Captured before readServerNode overwrites the server info, so checkLandscapeUpdates can
        // compare the old list against the new one.
        var landscapeItems: Array<ServerLocationInfo.LandscapeItem>? = null
        if (info != null) {
            val serverInfo = info.serverInfo
            landscapeItems = serverInfo.landscapeItems
            serverInfo.readServerNode(primaryLocationNode)
            info.requestDelta().all = true
        }
        else {
            val serverInfo = ServerLocationInfo(primaryLocationNode)
            info = LocationInfo(serverInfo)
            LocationInfoCache.put(info)
        }

        /**
         * Set city info
         */
        info.cityInfo = cityInfo
        this.info = info

        // The id moves only when the city has none of its own. The location's id is then cleared,
        // so only the city holds the landscape.
        if (cityInfo != null && info.landscapeId != null && cityInfo.landscapeId == null) {
            /**
             * Transfer the landscape id from the location to its city
             */
            cityInfo.landscapeId = info.landscapeId
            info.landscapeId = null
        }

        checkLandscapeUpdates(info, landscapeItems)
        info.apply()
        LocationInfoCache.apply()
    }

    override fun doInit() {
        // A coordinate request always goes to the server, because there is no id to look up in the
        // caches; a forced one too, as its cached info is out of date.
        if (request.haveCoordinates() || request.isForceUpdate) {
            downloadPrimary()
            return
        }
        // Only id requests reach here. A cache hit finishes at once, but a district found in the
        // cache must already have its city attached.
        val locationId = request.requireId()
        val info = LocationInfoCache.getOrNull(locationId)
        this.info = info
        if (info != null) {
            if (info.serverInfo.isDistrict && info.cityInfo == null) throw IllegalStateException("Required value was null.")
            return
        }
        // A cache miss goes to the database, and onDbLoadFinish decides whether a download is
        // needed.
        val loadTask = LocationInfoDbLoadTask(locationId)
        loadTask.onFinishSignal.addOnce(::onDbLoadFinish)
        add(loadTask)
    }

    companion object {
        /**
         * Appends the request parameters to the world-request base URL. An id takes precedence
         * over coordinates; with neither, only a warning is logged and no location parameter is
         * added. Example: an id request in the background that is not forced gives base + "&id=" +
         * the encoded id + "&background&output=json&format=2" + the client id postfix. When the
         * server version is below 2, "&detail=full" comes first.
         */
        private fun createUrlRequest(request: LocationInfoRequest): String {
            val b = YoServer.formatBaseUrlForWorldRequest()
            if (YoServer.version < 2) b.append("&detail=full")
            val id = request.id
            if (id != null) {
                val encodedId = UrlUtils.encode2(id)
                b.append("&id=")
                b.append(encodedId)
            } else if (request.haveCoordinates()) {
                b.append("&lat=")
                b.append(LocationManager.formatLatitudeOrNull(request.latitude.toDouble()))
                b.append("&lon=")
                b.append(LocationManager.formatLongitudeOrNull(request.longitude.toDouble()))
            } else {
                Log.warning("poor ServerLocationInfoRequest")
            }
            if (request.isBackground) {
                b.append("&background")
            }
            if (request.isForceUpdate) {
                // A freshly generated key makes the URL differ on each forced request.
                val key = NameHashes.generateKey()
                b.append("&no_cache=")
                b.append(key)
            }
            if (request.clientItem != null) {
                b.append("&citem=" + request.clientItem)
            }
            b.append("&output=json&format=2")
            b.append(YoServer.formatClientIdPostfix())
            return b.toString()
        }
    }
}
