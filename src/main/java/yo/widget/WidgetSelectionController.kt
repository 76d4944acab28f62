package yo.widget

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
}
