package yo.lib.mp.model.landscape

import core.Platform
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.MotionSignal

/**
 * The landscape infos by id. The deltas of infos applied since the last [apply] are announced
 * together, as a LandscapeInfoCollectionDelta in a DataEvent.
 */
object LandscapeInfoCollection {
    val onChange = MotionSignal<Event>()

    private val map = HashMap<String, LandscapeInfo>()

    private val pendingDeltas = LinkedHashMap<String, MutableList<LandscapeInfoDelta>>()

    /**
     * Set once the stored infos were read.
     */
    var isInitComplete = false
        private set

    @JvmStatic
    fun getOrNull(id: String?): LandscapeInfo? = if (id == null) null else map[id]

    @JvmStatic
    fun get(id: String): LandscapeInfo = checkNotNull(map[id]) { "LandscapeInfo missing, id=$id" }

    @JvmStatic
    fun put(info: LandscapeInfo) {
        map[info.id] = info
    }

    fun initComplete() {
        isInitComplete = true
    }

    /**
     * The first pending delta posts one [apply] to the main thread, so an info's apply reaches the
     * listeners without a caller applying the collection.
     */
    internal fun handleInfoApply(delta: LandscapeInfoDelta) {
        if (pendingDeltas.isEmpty()) Platform.mainThreadController().postLater { apply() }
        pendingDeltas.getOrPut(delta.id) { ArrayList() }.add(delta)
    }

    @JvmStatic
    fun apply() {
        if (pendingDeltas.isEmpty()) return
        val delta = LandscapeInfoCollectionDelta(LinkedHashMap<String, List<LandscapeInfoDelta>>(pendingDeltas))
        pendingDeltas.clear()
        onChange.dispatch(DataEvent("change", delta))
    }

    @JvmStatic
    fun remove(id: String) {
        map.remove(id)
    }
}
