package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonHelper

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
        fun toJsonString(): String? = if (json == null) null else JsonHelper.stringify(json)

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

    var serverInfo: ServerLandscapeInfo? = null

    var isNew = false
    var isNotified = false
    var likeStatus = LikeStatus.NONE
    var isRedownloadPending = false
    var timestamp: Long = 0
    var filesExpirationGmt: Long = 0
    var trialDaysCounter = 0
    var trialTimestamp: Long = 0
    var isRewardedTrial = false
    var openCounter = 0
    var serverVersionCheckTimestamp: Long = 0
    var customJson: JsonObject? = null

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

    val isRemote: Boolean get() = LandscapeServer.isLandscapeUrl(id)

    val isLocal: Boolean get() = Companion.isLocal(id)

    val isContentUrl: Boolean get() = Companion.isContentUrl(id)

    fun getOrientationInfo(orientation: Int): OrientationInfo = orientationInfos[orientation] ?: OrientationInfo(null)

    fun setOrientationInfo(orientation: Int, info: OrientationInfo) {
        orientationInfos[orientation] = info
        requestDelta().isModified = true
    }

    fun findViewById(id: String?): LandscapeViewInfo? = views.firstOrNull { it.id == id }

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
     * Announces the changes since the last apply and hands them to the collection.
     */
    fun apply() {
        val delta = this.delta ?: return
        this.delta = null
        onChange.dispatch(DataEvent("change", delta))
        LandscapeInfoCollection.handleInfoApply(delta)
    }

    /**
     * A snapshot of the stored state, for saving off the main thread.
     */
    fun copy(): LandscapeInfo {
        val result = LandscapeInfo(id)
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
        return result
    }

    override fun toString(): String = "id=$id, hasManifest=$hasManifest, localPath=$localPath, isNew=$isNew"

    companion object {
        @JvmStatic
        fun isNative(id: String): Boolean = id.startsWith(NativeLandscapeIds.NATIVE_ID_PREFIX)

        @JvmStatic
        fun isRemote(id: String): Boolean = LandscapeServer.isLandscapeUrl(id)

        @JvmStatic
        fun isLocal(id: String): Boolean = id.startsWith("file://") || id.startsWith("assets://")

        @JvmStatic
        fun isContentUrl(id: String): Boolean = id.startsWith("content://")
    }
}
