package yo.lib.mp.model.ui

import i18n.Localizer
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.ui.RadioItem
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.GeoLandscapeBinding
import yo.lib.mp.model.location.LocationInfoCache

/**
 * The choice between keeping a landscape on the geo location and storing it on the city the
 * device is in. [selectedId] holds the chosen binding and stays null until a caller sets it.
 */
class GeoLandscapeBindingDialogViewModel(locationId: String) {
    val title = Localizer.get("Landscape for current location")
    val items: List<RadioItem>
    val selectedId = ObservableValue<String?>(null)

    init {
        val cityId = YoModel.locationManager.resolveCityIdOrNull(locationId)
        val cityName = LocationInfoCache.getOrNull(cityId)?.formatTitle()
        items = listOf(
            RadioItem(
                GeoLandscapeBinding.GEO,
                Localizer.get("Wherever I am"),
                Localizer.get("The landscape follows you when you travel")
            ),
            RadioItem(GeoLandscapeBinding.LOCATION, Localizer.get("Only here"), cityName)
        )
    }

    /**
     * Whether the choice dialog is open.
     */
    val show = ObservableValue(false)

    /**
     * The chosen item; an unset binding shows the first choice.
     */
    fun findSelectedItem(): RadioItem = items.find { it.id == selectedId.value } ?: items[0]
}
