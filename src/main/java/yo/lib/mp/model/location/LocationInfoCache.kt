/*
 * Keeps one process-wide map of LocationInfo objects keyed by id with any leading "gn:" removed.
 * put and remove attach and detach a shared listener on each info's onChange. That listener queues
 * each LocationInfoDelta and activates a deferred action on the main thread, so several changes go
 * out together as one "change" event holding a Delta. Map access checks the main thread only when
 * mainThreadProtectionEnabled is set. put only works while the location manager is started or
 * isLoading is true, and a district info needs its city to be cached first.
 */
package yo.lib.mp.model.location

import app.services.CrashlyticsFacade
import core.Log
import core.Platform
import rs.lib.mp.event.BaseEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.thread.DeferredAction
import util.NameHashes
import yo.lib.mp.model.YoModel
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedHashMap

object LocationInfoCache {
    @JvmStatic
    val map: MutableMap<String, LocationInfo> = LinkedHashMap<String, LocationInfo>()
        get() {
            assertThread()
            return field
        }


    val validateAction = DeferredAction(this::onValidate, "LocationInfoCache", Platform.mainThread())
    private var pendingDeltas = ArrayList<LocationInfoDelta>()

    var onChange: MotionSignal<Event> = MotionSignal()
    @JvmField
    var onInfoAdded: MotionSignal<LocationInfo> = MotionSignal()
    @JvmField
    var onInfoRemoved: MotionSignal<LocationInfo> = MotionSignal()

    var isLoading: Boolean = false

    init {
        assertThread()
    }

    // Collects the deltas of cached infos and schedules a deferred apply()
    private val onInfoChange = object : ObjectEventListener<BaseEvent> {
        override fun onEvent(value: BaseEvent) {
            assertThread()
            // The event data is expected to be a LocationInfoDelta; any other payload fails with a
            // cast exception.
            val delta: LocationInfoDelta = (value as Event).data as LocationInfoDelta
            pendingDeltas.add(delta)
            // Activating the action several times before it runs still produces one apply(), which
            // carries every queued delta.
            validateAction.activate()
        }
    }

    private fun onValidate() {
        apply()
    }

    @JvmStatic
    fun apply() {
        assertThread()
        val delta = Delta(pendingDeltas)
        // A new list is created instead of clearing the old one, because the dispatched Delta
        // still holds the old list.
        pendingDeltas = ArrayList()
        onChange.dispatch(Event("change", delta))
    }


    private fun assertThread() {
        if (!mainThreadProtectionEnabled) return
        Platform.mainThread().assertThread()
    }

    @JvmStatic
    fun cloneCollectedIds(): MutableSet<String> {
        assertThread()
        val result: MutableSet<String> = HashSet<String>()
        for (key in map.keys) {
            val id = LocationId.normalizeId(key)
            result.add(id)
        }
        return result
    }

    @JvmStatic
    fun getOrNull(id: String?): LocationInfo? {
        assertThread()
        if (id == null) return null
        return map.get(LocationId.stripGn(id))
    }

    @JvmStatic
    fun get(id: String): LocationInfo {
        // Throws IllegalStateException when the id is null or not cached.
        return getOrNull(id) ?: error("Required value was null.")
    }


    fun clear() {
        // Detaches the shared listener from every cached info and drops its city link, but
        // dispatches no onInfoRemoved.
        for ((_, locationInfo) in map) {
            locationInfo.onChange.removeAll()
            locationInfo.cityInfo = null
        }
        map.clear()
    }

    var mainThreadProtectionEnabled: Boolean = false

    fun put(info: LocationInfo) {
        // isLoading lets bulk loading fill the cache before the manager has started.
        if (!YoModel.locationManager.isStarted && !isLoading) {
            CrashlyticsFacade.setString("id", info.id)
            throw IllegalStateException("LocationManager is not started. no guarantee to save LocationInfo")
        }
        assertThread()
        val serverInfo = info.serverInfo
        var id: String = info.id
        if (id.indexOf("gn:") == 0) {
            id = id.substring(3)
        }
        // A district can only be stored after its city, so loaders must put the city info first.
        if (serverInfo.isDistrict) {
            val cityId = LocationId.normalizeIdOrNull(serverInfo.cityId)
            val cityInfo = getOrNull(cityId)
            if (cityInfo == null) {
                CrashlyticsFacade.setString("locationId", info.id)
                CrashlyticsFacade.setString("cityId", cityId)
                throw IllegalStateException("cityInfo missing")
            }
        }
        // When a different object replaces an existing entry, the old object stops feeding deltas
        // to this cache.
        val previous = map.put(id, info)
        if (previous != null && previous !== info) previous.onChange.remove(onInfoChange)
        info.onChange.add(onInfoChange)
        // While loading, infos are added silently and onInfoAdded listeners see nothing.
        if (!isLoading) {
            onInfoAdded.dispatch(info)
        }
    }

    fun remove(info: LocationInfo) {
        assertThread()
        var id = LocationId.stripGn(info.id ?: error("Required value was null."))
        info.onChange.remove(onInfoChange)
        val success = map.remove(id) != null
        Log.info("LocationInfoCache", "remove ${info.id} success $success")
        // onInfoRemoved fires only when an entry was actually present.
        if (!success) return
        onInfoRemoved.dispatch(info)
    }

    override fun toString(): String {
        assertThread()
        var s = ""
        for ((key, locationInfo) in map) {
            val id = LocationId.normalizeId(key)
            s += "\n    $id, ${locationInfo.name}\n    ${NameHashes.format(locationInfo.toString())}\n\n\n    ".trimIndent()
        }
        return s
    }

    class Delta(val infoDeltas: List<LocationInfoDelta>) {
        override fun toString(): String {
            var s = "LocationInfoCache\n"
            for (delta in infoDeltas) {
                s += delta.toString() + "\n"
            }
            return s
        }
    }

    /**
     * Removes by id only, without detaching onChange or dispatching onInfoRemoved.
     */
    fun remove(id: String) {
        assertThread()
        map.remove(LocationId.stripGn(id))
    }
}
