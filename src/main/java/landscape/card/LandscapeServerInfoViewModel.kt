/*
 * Loads a landscape's server-side info and sends like or dislike votes. Results are merged into
 * the shared LandscapeInfo of the item, and progress is reported through the optional onInfoStatus
 * and onLikeStatus callbacks. onViewCreated must run first: it sets landscapeItem, makes sure a
 * LandscapeInfo exists in LandscapeInfoCollection, and starts the info request. Each kind of
 * request keeps at most one task in infoTask or likeTask, and that field is cleared when the task
 * finishes; dispose cancels both tasks and drops the callbacks.
 */
package landscape.card

import app.landscape.ui.LandscapeViewItem
import common.Bundle2
import core.DebugFlags
import core.Log
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUploadTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.ui.ViewModel
import status.LoadStatus
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.ServerLandscapeInfo
import yo.lib.mp.model.server.YoServer

class LandscapeServerInfoViewModel(): ViewModel() {

    lateinit var landscapeItem: LandscapeViewItem
        private set
    /**
     * These callbacks are nullable and dispose clears them, so statuses reported after dispose go
     * nowhere.
     */
    var onInfoStatus: ((LoadStatus) -> Unit)? = null
    var onLikeStatus: ((LoadStatus) -> Unit)? = null

    private var serverInfo: ServerLandscapeInfo? = null
    private var likeTask: Task2? = null
    private var infoTask: Task2? = null

    /**
     * This is true for every category other than "native" and "author".
     */
    val isServerSupportedLandscape: Boolean
        get() = "native" != landscapeItem.category && "author" != landscapeItem.category

    fun onViewCreated(args: Bundle2) {
        // A missing "item" entry makes requireNotNull throw IllegalArgumentException.
        val itemString = requireNotNull(args.getStringOrNull("item"))
        val item = LandscapeViewItem.deserialize(itemString)
        var existingInfo = LandscapeInfoCollection.getOrNull(item.landscapeId)
        // An empty info is created and registered here, so the checkNotNull calls on item.info in
        // the response handlers hold.
        if (existingInfo == null) {
            existingInfo = LandscapeInfo(item.landscapeId)
            LandscapeInfoCollection.put(existingInfo)
        }
        item.info = existingInfo

        this.landscapeItem = item

        loadServerInfo()
    }

    fun dispose() {
        onDispose()
    }

    override fun onDispose() {
        onInfoStatus = null
        onLikeStatus = null
        // The listeners are removed before cancel, so neither response handler runs after dispose.
        likeTask?.let {
            it.onFinishSignal.removeAll()
            it.cancel()
            likeTask = null
        }
        infoTask?.let {
            it.onFinishSignal.removeAll()
            it.cancel()
            infoTask = null
        }
    }

    private fun loadServerInfo() {
        Log.d(LOG_ID, "loadServerInfo: $landscapeItem")
        // A request already in flight is reported as loading again instead of being started twice.
        if (infoTask != null) {
            onInfoStatus?.invoke(LoadStatus.loading())
            return
        }
        val serverInfo = this.serverInfo
        if (serverInfo != null) {
            onInfoStatus?.invoke(LoadStatus.done())
            return
        }

        onInfoStatus?.invoke(LoadStatus.loading())

        // For example, shortId "abc" gives LandscapeServer.URL + "/api/landscape_info?lid=abc".
        val url = landscapeInfoUrl + "?lid=" + landscapeItem.shortId

        val task = JsonDownloadTask(url)
        task.onFinishSignal.add {
            onServerInfoLoaded(task, it)
        }
        infoTask = task
        task.start()
    }

    private fun onServerInfoLoaded(task: JsonDownloadTask, e: TaskEvent) {
        val json = task.jsonObject
        // When no JSON object came back, the stored info stays unchanged, but done is still
        // reported.
        if (json != null) {
            val currentServerInfo =  ServerLandscapeInfo.fromServerJson(json)
            val landscapeInfo = checkNotNull(this.landscapeItem.info)
            // The premium flag is kept from the previously stored server info and overrides the
            // value read from the new JSON.
            landscapeInfo.serverInfo?.let {
                currentServerInfo.premium = it.isPremium
            }
            landscapeInfo.serverInfo = currentServerInfo
            landscapeInfo.invalidateAll()
            landscapeInfo.apply()
        }
        this.infoTask = null
        onInfoStatus?.invoke(LoadStatus.done())
    }

    public fun sendLike(like: Boolean) {
        // Sending a second vote while one is pending throws IllegalStateException.
        check(likeTask == null)
        onLikeStatus?.invoke(LoadStatus.loading())
        // For example, like = true gives LandscapeServer.URL + "/api/like?cid=" + clientId +
        // "&lid=" + shortId.
        val url = (if (like) likeUrl else dislikeUrl) + "?cid=" + YoServer.clientId + "&lid=" + landscapeItem.shortId
        val task = JsonUploadTask(url)
        task.onFinishSignal.add {
            onLikeResponse(task, like, it)
        }
        likeTask = task
        task.start()
    }

    private fun onLikeResponse(uploadTask: JsonUploadTask, like: Boolean, e: TaskEvent) {
        val json = uploadTask.result
        // Only a JsonObject result is applied; null or any other JSON leaves the info untouched.
        if (json != null && json is JsonObject) {
            val landscapeInfo = checkNotNull(this.landscapeItem.info)
            val currentServerInfo = ServerLandscapeInfo.fromServerJson(json)
            if (like) {
                // The local like state changes only after the server has answered with a JSON
                // object.
                landscapeInfo.like()
            } else {
                landscapeInfo.disLike()
            }
            // In strict debug mode a missing server info throws. Otherwise a blank
            // ServerLandscapeInfo is created and receives only the likes count.
            if (DebugFlags.strictServerInfo) {
                checkNotNull(landscapeInfo.serverInfo)
            }
            val serverInfo = landscapeInfo.serverInfo ?: ServerLandscapeInfo()
            // Only likesCount is taken from the response; all other fields of the stored server
            // info are kept.
            serverInfo.likesCount = currentServerInfo.likesCount
            landscapeInfo.serverInfo = serverInfo
            landscapeInfo.invalidateAll()
            landscapeInfo.apply()
        }
        this.likeTask = null
        onLikeStatus?.invoke(LoadStatus.done())
    }


    companion object {
        private const val LOG_ID = "LandscapeOrganizer::ServerInfoViewModel"
        private const val LANDSCAPE_INFO_URI = "landscape_info"
        private const val LIKE_LANDSCAPE_URI = "like"
        private const val DISLIKE_LANDSCAPE_URI = "dislike"

        /**
         * These URLs are built once from LandscapeServer.URL when the companion object is
         * initialized.
         */
        private val apiBaseUrl: String = LandscapeServer.URL + "/api/"

        private val landscapeInfoUrl: String = apiBaseUrl + LANDSCAPE_INFO_URI

        private val likeUrl: String = apiBaseUrl + LIKE_LANDSCAPE_URI

        private val dislikeUrl: String = apiBaseUrl + DISLIKE_LANDSCAPE_URI
    }

}
