/*
 * Builds and owns a Location and MomentModel for one widget, taken from its WidgetInfo. The
 * constructor selects the widget's location id in a new Location bound to the host's location
 * manager. It sets up the current and forecast auto updaters before wrapping the Location in a
 * MomentModel. dispose releases both objects and sets state to 3. isCurrentNonHomeLocation
 * compares the resolved id with the app's selection and the home id.
 */
package app.widget3

import app.host3.Host
import core.DeviceProfile
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.widget.WidgetInfo

class WidgetModel(private val info: WidgetInfo) {
    private val location: Location
    private var momentModel: MomentModel
    private val iconPicker = WeatherIconPicker()

    init {
        // A WidgetInfo without a location id makes construction throw.
        val locationId = info.locationId ?: throw IllegalStateException("locationId is null")
        location = Location(Host.getModel().locationManager, "widget")
        location.select(locationId)
        location.weather.current.presentationSafeExpirationAge = true
        val connected = DeviceProfile.isConnectionDetectionSupported()
        location.weather.current.autoUpdater.setConnectionDetectionSupported(connected)
        location.weather.forecast.autoUpdater.setConnectionDetectionSupported(connected)
        momentModel = MomentModel(location, "widget model, id=${info.widgetId}")
    }

    fun isCurrentNonHomeLocation(): Boolean {
        // Returns false while the location has no resolved id. Otherwise it is true only when that
        // id is the selected one and is not the home id.
        val locationId = location.resolvedId ?: return false
        val selectedWidgetId = Host.widgetSelectionController.getSelectedId()
        val homeId = Host.getModel().locationManager.resolveHomeId()
        return locationId == selectedWidgetId && locationId != homeId
    }

    fun dispose() {
        state = 3
        momentModel.dispose()
        location.dispose()
    }

    fun getMomentModel(): MomentModel {
        return momentModel
    }

    fun getInfo(): WidgetInfo {
        return info
    }

    fun getLocation(): Location {
        return location
    }

    fun getModel(): MomentModel = momentModel

    fun getWidgetInfo(): WidgetInfo = info

    /** True when the widget is highlighted as showing the location selected in the app. */
    fun isShowControls(): Boolean = isCurrentNonHomeLocation()

    /** 3 once disposed, else 0. */
    var state = 0
        private set

    /** The model this reference holds. */
    fun get(): WidgetModel = this
}
