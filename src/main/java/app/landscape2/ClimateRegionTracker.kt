/*
 * Keeps the landscape's location sorted into one of three climate regions and signals listeners
 * through changeDispatcher when that region changes. startTracking subscribes to location changes
 * and computes the region at once. Later events recompute it only for full or switched changes.
 */
package app.landscape2

import units.TemperatureFormatter
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.MotionSignal
import core.DebugFlags
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationDelta

class ClimateRegionTracker(
    private val landscape: HouseLandscape,
) {
    val changeDispatcher: MotionSignal<Any?> = MotionSignal<Any?>()

    enum class ClimateRegion {
        RUSSIA,
        CIS,
        WEST,
    }

    /**
     * Starts as RUSSIA, so a first computed region of RUSSIA dispatches nothing.
     */
    var region = ClimateRegion.RUSSIA
        private set

    val location: Location
        get() = landscape.context.location

    fun listenForChanges() {
        location.onChange.remove(::onLocationChange)
    }

    fun startTracking() {
        location.onChange.add(::onLocationChange)
        updateRegion()
    }

    private fun onLocationChange(e: Event?) {
        val deltas = checkNotNull(e).data as LocationDelta
        if (deltas.all || deltas.switched) {
            updateRegion()
        }
    }

    private fun setRegion(newRegion: ClimateRegion) {
        if (region == newRegion) return
        region = newRegion
        changeDispatcher.dispatch(this)
    }

    private fun updateRegion() {
        val info = location.requireInfo()
        // Russia or Belarus gives RUSSIA, as does a formatter region id of "russia" in debug
        // builds. Other CIS locations give CIS, and the rest give WEST.
        setRegion(if (info.isRussia || info.isBelarus || (DebugFlags.isDebug && TemperatureFormatter.getInstance().getRegionId() == "russia")) {
            ClimateRegion.RUSSIA
        } else if (info.isCis) ClimateRegion.CIS else ClimateRegion.WEST)
    }
}
