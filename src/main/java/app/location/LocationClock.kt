/*
 * Tracks a location id and a Moment for it, and broadcasts both as a MomentChangeEvent through
 * changeEvent. Events fire after each setLocation call and on each timer tick. setLocation arms
 * the refresh timer when the given moment is not live. It arms the home timer when the id is not
 * the home id. Each tick resets the moment to now and clears the integer values. The home tick
 * also switches back to the home id and its time zone.
 */
package app.location

import android.util.SparseIntArray
import app.host3.Host
import app.host3.MomentChangeEvent
import app.time.GuideTimer
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.time.Moment
import yo.lib.mp.model.location.LocationInfoCache

class LocationClock() {
    companion object {
        private const val HOME_ID = "#home"
    }

    @JvmField
    var changeEvent: MotionSignal<MomentChangeEvent> = MotionSignal<MomentChangeEvent>()


    private val moment = Moment()

    /**
     * Int-to-Int store for callers via getValue/putValue. Every timer tick clears it, and getValue
     * returns 0 for absent keys.
     */
    private val values = SparseIntArray()

    private val homeListener = { e: Any ->
        handleHomeTick(e as GuideTimer)
    }
    private val refreshListener = { e: Any ->
        handleRefreshTick(e as GuideTimer)
    }

    private var locationId: String? = HOME_ID

    // Refreshes the moment every minute
    private var refreshTimer = GuideTimer(60_000, 1)

    // Returns to the home location after two minutes elsewhere
    private var homeTimer = GuideTimer(2 * 60_000, 1)

    init {
        refreshTimer.onTick.add(refreshListener)
        homeTimer.onTick.add(homeListener)

    }

    private fun fireLocationEvent() {
        val event = MomentChangeEvent(locationId, moment)
        changeEvent.dispatch(event)

    }

    private fun handleHomeTick(timer: GuideTimer) {
        if (locationId == HOME_ID) return
        locationId = HOME_ID
        var id = Host.shared.model.locationManager.resolveId(locationId)
        // The !! throws if resolveId returns null for the home id. The time zone comes from the
        // cached info, so the moment switches to home local time before setToNow.
        var info = LocationInfoCache.get(id!!)
        values.clear()
        moment.timeZone = info.timeZone
        moment.setToNow()
        fireLocationEvent()
    }

    private fun handleRefreshTick(timer: GuideTimer) {
        values.clear()
        moment.setToNow()
        fireLocationEvent()
    }




    fun getLocationId(): String? {
        return locationId
    }

    fun getMoment(): Moment {
        return moment
    }

    fun getValue(key: Int): Int {
        return values.get(key, 0)
    }

    fun putValue(key: Int, value: Int) {
        values.put(key, value)
    }

    fun setLocation(locationId: String?, moment: Moment) {
        this.locationId = locationId
        // moment is a val, so this keeps the same instance and callers holding getMoment's result
        // see the new state.
        this.moment.assign(moment)
        fireLocationEvent()
        if (!moment.isLive()) {
            refreshTimer.reset()
            refreshTimer.start()
        } else if (refreshTimer.isRunning()) {
            refreshTimer.stop()
        }
        // Any other id, null included, restarts the two-minute countdown. Because each call resets
        // it, the home tick fires only after two minutes without another non-home setLocation.
        if (locationId != HOME_ID) {
            homeTimer.reset()
            homeTimer.start()
        } else if (homeTimer.isRunning()) {
            homeTimer.stop()
        }
    }


}
