package yo.widget

import app.host3.MomentChangeEvent
import app.location.LocationClock
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.time.Moment
import yo.lib.mp.model.YoModel

/**
 * The location selected in the app, which widgets showing it mark as current.
 */
class WidgetSelectionController {
    fun getSelectedId(): String? {
        val locationManager = YoModel.locationManager
        return locationManager.resolveId(locationManager.getSelectedId())
    }

    /** Dispatched when the app's locations, and so the selected one, change. */
    @JvmField
    val onChange = YoModel.locationManager.onChange

    /**
     * The moment and items picked in widgets, which the clock takes back to now a minute after a
     * pick and to home two minutes after another place.
     */
    private val clock = LocationClock()

    /** Dispatched when the moment picked in a widget changes; the event names the location. */
    val changeEvent: MotionSignal<MomentChangeEvent> get() = clock.changeEvent

    /** The index of the item (hour or day) picked in the widget, 0 when none was. */
    fun selectionFor(widgetId: Int): Int = clock.getValue(widgetId)

    /** Tells that [locationId] now shows [moment]. */
    fun setLocationMoment(locationId: String, moment: Moment) {
        clock.setLocation(locationId, moment)
    }

    fun select(widgetId: Int, index: Int, locationId: String, moment: Moment) {
        clock.putValue(widgetId, index)
        clock.setLocation(locationId, moment)
    }
}
