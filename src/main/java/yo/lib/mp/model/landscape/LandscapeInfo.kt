package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import core.Platform
import rs.lib.mp.RsError
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.Task2
import rs.lib.mp.thread.ThreadController
import util.NameHashes
import kotlin.properties.Delegates

/**
 * What the app knows of one landscape: its manifest once loaded, where its files are, what the
 * server says of it, and the user's state (new, notified, liked, trial, views). Built-in
 * landscapes have ids "com.<maker>.<name>", photo landscapes from the server have their page URL
 * as id, local ones a "file://" or "content://" URL.
 */
class LandscapeInfo(val id: String) {
    enum class LikeStatus(val status: Long) {
        NONE(0),
        LIKED(1),
        DISLIKED(2);

        companion object {
            fun fromInt(value: Int): LikeStatus = entries.firstOrNull { it.status == value.toLong() } ?: NONE
        }
    }

    /**
     * How the landscape is placed on the screen in one orientation (1 portrait, 2 landscape), as
     * written by the editor.
     */
    class OrientationInfo(val json: JsonObject?) {
        /**
         * The user's own pan and zoom in this orientation, null where the view's default applies
         */
        var transform: LandscapeTransform? = JsonHelper.getObject(json, "transform")?.let {
            LandscapeTransform().apply {
                scale = JsonHelper.getFloatOr(it, "scale", 1f)
                pan.x = JsonHelper.getFloatOr(it, "panX", 0f)
                pan.y = JsonHelper.getFloatOr(it, "panY", 0f)
            }
        }

        fun toJsonString(): String? {
            val t = transform
            if (json == null && t == null) return null
            val map = JsonHelper.toMap(json)
            map.remove("transform")
            if (t != null) {
                val tm = JsonHelper.createChildObject(map, "transform")
                JsonHelper.putFloat(tm, "scale", t.scale)
                JsonHelper.putFloat(tm, "panX", t.pan.x)
                JsonHelper.putFloat(tm, "panY", t.pan.y)
            }
            return JsonHelper.stringify(JsonObject(map))
        }

        companion object {
            fun fromJsonStringOrNull(text: String?): OrientationInfo? {
                val json = JsonHelper.parseObjectOrNull(text) ?: return null
                return OrientationInfo(json)
            }
        }
    }

    /**
     * Dispatched with a DataEvent holding the LandscapeInfoDelta on apply.
     */
    val onChange = Signal()

    private var delta: LandscapeInfoDelta? = null

    private var _manifest: LandscapeManifest? = null

    val hasManifest: Boolean get() = _manifest != null

    var manifest: LandscapeManifest
        get() = checkNotNull(_manifest) { "manifest missing, id=$id" }
        set(value) {
            _manifest = value
            requestDelta().manifest = true
        }

    /**
     * The folder of the landscape's files on the device, when they are there.
     */
    var localPath: String? = null

    var serverInfo: ServerLandscapeInfo? by stored(null)

    var isNew by stored(false)
    var isNotified by stored(false)
    var likeStatus by stored(LikeStatus.NONE)
    var isRedownloadPending by stored(false)

    /**
     * The landscape's files changed, so the window opens it again on its next reload.
     */
    var isReloadPending = false
    var timestamp: Long by stored(0)
    var filesExpirationGmt: Long by stored(0)
    /**
     * Trial days left; a landscape not tried yet has its first trial of 3 days.
     */
    var trialDaysCounter by stored(3)
    var trialTimestamp: Long by stored(0)
    var isRewardedTrial by stored(false)
    var openCounter by stored(0)
    var serverVersionCheckTimestamp: Long by stored(0)
    var customJson: JsonObject? by stored(null)

    /**
     * A field the database keeps: setting it to another value marks the delta modified, so the
     * next apply saves it.
     */
    private fun <T> stored(initial: T) = Delegates.observable(initial) { _, old, new -> if (old != new) requestDelta().isModified = true }

    private val orientationInfos = HashMap<Int, OrientationInfo>()

    val views: MutableList<LandscapeViewInfo> = ArrayList()

    val defaultView: LandscapeViewInfo
        get() {
            if (views.isEmpty()) views.add(LandscapeViewInfo(this))
            return views[0]
        }

    val isNative: Boolean get() = Companion.isNative(id)

    /**
     * True while trial days of this landscape remain.
     */
    val isTrialMode: Boolean get() = trialDaysCounter > 0

    fun like() {
        likeStatus = LikeStatus.LIKED
    }

    fun disLike() {
        likeStatus = LikeStatus.DISLIKED
    }

    val isLiked: Boolean get() = likeStatus == LikeStatus.LIKED

    val isRemote: Boolean get() = LandscapeServer.isLandscapeUrl(id)

    val isLocal: Boolean get() = Companion.isLocal(id)

    val isContentUrl: Boolean get() = Companion.isContentUrl(id)

    fun getOrientationInfo(orientation: Int): OrientationInfo = orientationInfos.getOrPut(orientation) { OrientationInfo(null) }

    fun setOrientationInfo(orientation: Int, info: OrientationInfo) {
        orientationInfos[orientation] = info
        requestDelta().isModified = true
    }

    /**
     * The thread this info lives on: the main thread for the collection's infos, the landscape's
     * own thread for a copy made there by [syncToMainInfo]
     */
    var threadController: ThreadController = Platform.mainThreadController()

    private var mainInfo: LandscapeInfo? = null

    fun isMainInfoAvailable(): Boolean = mainInfo != null

    /**
     * The collection's info that this copy was synced from
     */
    fun getMainInfo(): LandscapeInfo = checkNotNull(mainInfo) { "main info missing, id=$id" }

    /**
     * A manifest change of the main info (an edit page's, or a manifest a repository read again)
     * reaches this copy on its own thread as its manifest change; a full update also brings its
     * saved views (the orientations' transforms).
     */
    private val mainInfoListener: (Any?) -> Unit = { event ->
        val main = mainInfo
        if (main != null && ((event as DataEvent).data as LandscapeInfoDelta).all) {
            val infos = HashMap(main.orientationInfos)
            threadController.post { if (mainInfo === main) orientationInfos.putAll(infos) }
        }
        if (main != null && ((event as DataEvent).data as LandscapeInfoDelta).manifest) {
            val manifest = main._manifest
            threadController.post {
                if (mainInfo === main) {
                    _manifest = manifest
                    requestDelta().manifest = true
                    apply()
                }
            }
        }
    }

    /**
     * A task that reads the collection's info of this id on the main thread and copies it into
     * this info, which then lives on the thread that runs the task, and follows its manifest
     * changes. Fails when the collection has no info of this id.
     */
    fun syncToMainInfo(): Task2 = object : Task2() {
        init {
            name = "LandscapeInfo.syncToMainInfo(), id=$id"
        }

        override fun doStart() {
            val controller = threadController
            Platform.mainThreadController().post {
                val main = LandscapeInfoCollection.getOrNull(id)
                val snapshot = main?.copy()
                controller.post {
                    if (isFinished) return@post
                    if (main == null || snapshot == null) {
                        errorFinish(RsError("landscapeInfoMissing", "LandscapeInfo missing, id=$id"))
                        return@post
                    }
                    snapshot.copyInto(this@LandscapeInfo)
                    this@LandscapeInfo.threadController = controller
                    mainInfo = main
                    Platform.mainThreadController().post { if (mainInfo === main) main.onChange.add(mainInfoListener) }
                    done()
                }
            }
        }
    }

    /**
     * Unlinks a synced copy from its main info.
     */
    fun dispose() {
        val main = mainInfo ?: return
        mainInfo = null
        Platform.mainThreadController().post { main.onChange.remove(mainInfoListener) }
    }

    /**
     * A view the manifest has but the info does not hold yet (a photo's night view) is added.
     */
    fun findViewById(id: String?): LandscapeViewInfo? = views.firstOrNull { it.id == id }
        ?: if (id != null && hasManifest && manifest.hasView(id)) LandscapeViewInfo(this).also { it.id = id; addView(it) } else null

    fun addView(view: LandscapeViewInfo) {
        views.add(view)
    }

    fun requestDelta(): LandscapeInfoDelta {
        var delta = this.delta
        if (delta == null) {
            delta = LandscapeInfoDelta(id)
            this.delta = delta
        }
        return delta
    }

    /**
     * Everything changed, and is to be stored.
     */
    fun invalidateAll() {
        val delta = requestDelta()
        delta.all = true
        delta.isModified = true
    }

    /**
     * Announces the changes since the last apply and hands them to the collection when this is
     * the collection's info (a copy's changes reach it through its main info).
     */
    fun apply() {
        val delta = this.delta ?: return
        this.delta = null
        onChange.dispatch(DataEvent("change", delta))
        if (LandscapeInfoCollection.getOrNull(id) === this) LandscapeInfoCollection.handleInfoApply(delta)
    }

    /**
     * A snapshot of the stored state, for saving off the main thread.
     */
    fun copy(): LandscapeInfo = LandscapeInfo(id).also { copyInto(it) }

    private fun copyInto(result: LandscapeInfo) {
        result.views.clear()
        result._manifest = _manifest
        result.localPath = localPath
        result.serverInfo = serverInfo
        result.isNew = isNew
        result.isNotified = isNotified
        result.likeStatus = likeStatus
        result.isRedownloadPending = isRedownloadPending
        result.timestamp = timestamp
        result.filesExpirationGmt = filesExpirationGmt
        result.trialDaysCounter = trialDaysCounter
        result.trialTimestamp = trialTimestamp
        result.isRewardedTrial = isRewardedTrial
        result.openCounter = openCounter
        result.serverVersionCheckTimestamp = serverVersionCheckTimestamp
        result.customJson = customJson
        result.orientationInfos.putAll(orientationInfos)
        views.forEach { view ->
            val map = LinkedHashMap<String, JsonElement>()
            view.writeJson(map)
            val copy = LandscapeViewInfo(result)
            copy.readJson(JsonObject(map))
            result.views.add(copy)
        }
    }

    override fun toString(): String = "id=$id, hasManifest=$hasManifest, localPath=$localPath, isNew=$isNew"

    companion object {
        /**
         * A remote landscape's id as a normalized url, so two spellings of one landscape compare
         * equal.
         */
        @JvmStatic
        fun normalizeId(id: String): String = if (isRemote(id)) NameHashes.normalizeUrl(id) else id

        @JvmStatic
        fun isNative(id: String): Boolean = id.startsWith(NativeLandscapeIds.NATIVE_ID_PREFIX)

        @JvmStatic
        fun isRemote(id: String): Boolean = LandscapeServer.isLandscapeUrl(id)

        @JvmStatic
        fun isLocal(id: String): Boolean = id.startsWith("file://") || id.startsWith("assets://")

        @JvmStatic
        fun isContentUrl(id: String): Boolean = id.startsWith("content://")

        @JvmStatic
        fun isAssetsUrl(id: String): Boolean = id.startsWith("assets://")

        /**
         * A landscape kept as a .yla archive file.
         */
        @JvmStatic
        fun isYlaUrl(id: String): Boolean = id.endsWith(".yla")

        /**
         * The id of a landscape kept in the local file or folder at [path].
         */
        @JvmStatic
        fun buildLandscapeIdForLocalAbsolutePath(path: String): String = "file://$path"
    }

    /**
     * True for a landscape the showcase sells only with the unlimited version.
     */
    val isPremium: Boolean
        get() = serverInfo?.isPremium ?: false
}
