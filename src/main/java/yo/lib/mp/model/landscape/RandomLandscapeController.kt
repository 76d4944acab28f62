package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.LandscapeManager
import yo.lib.mp.model.YoModel

/**
 * The "#random" landscape: the one shown now ([currentId]) and the next one, downloaded in the
 * background ([nextId]). When the current one has been seen, the next one takes its place and
 * another download is scheduled.
 */
abstract class RandomLandscapeController(private val manager: LandscapeManager) {
    /**
     * Dispatched when the next landscape becomes the current one.
     */
    val onSwitch = Signal()

    /**
     * Null until the first random landscape was shown.
     */
    @get:JvmName("getCurrentIdOrNull")
    var currentId: String? = null
        private set

    var nextId: String? = null
        private set

    /**
     * How many random landscapes were shown.
     */
    var counter = 0
        private set

    /**
     * The landscapes shown before, newest first, at most [HISTORY_SIZE].
     */
    val historyList: MutableList<String> = ArrayList()

    fun getCurrentId(): String = currentId ?: manager.getDefaultLandscapeId()

    fun start() {
        if (nextId == null) doScheduleNextDownload(0)
    }

    /**
     * A downloaded landscape is ready to be shown next.
     */
    fun onNextReady(id: String) {
        nextId = id
        manager.invalidate()
        manager.apply()
    }

    /**
     * The current landscape was seen: the next one, when ready, becomes current.
     */
    fun seeCurrent() {
        val next = nextId ?: return
        currentId?.let {
            historyList.add(0, it)
            if (historyList.size > HISTORY_SIZE) historyList.removeAt(HISTORY_SIZE)
        }
        currentId = next
        nextId = null
        counter++
        manager.invalidate()
        manager.apply()
        onSwitch.dispatch(null)
        doScheduleNextDownload(0)
    }

    /**
     * Schedules the download of the next landscape; the platform does it.
     */
    protected abstract fun doScheduleNextDownload(delayMillis: Long)

    fun readJson() {
        val json = YoModel.landscapeRepo.optionsJson
        currentId = JsonHelper.getString(json, "currentId")
        nextId = JsonHelper.getString(json, "nextId")
        counter = JsonHelper.getInt(json, "counter", 0)
        historyList.clear()
        JsonHelper.getArray(json, "history")?.forEach { historyList.add(it.jsonPrimitive.content) }
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonHelper.putString(map, "currentId", currentId)
        JsonHelper.putString(map, "nextId", nextId)
        JsonHelper.putInt(map, "counter", counter)
        map["history"] = JsonArray(historyList.map { JsonPrimitive(it) })
    }

    companion object {
        private const val HISTORY_SIZE = 20
    }
}
