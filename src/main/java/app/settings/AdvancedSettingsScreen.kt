/*
 * Builds one group of two switches, each seeded from a GeneralOptions photo-landscape flag and
 * writing the flag back whenever its value changes.
 */
package app.settings

import app.preference.BooleanPreference
import app.preference.PreferenceGroup2
import i18n.Localizer
import yo.lib.mp.model.options.GeneralOptions

/**
 * The advanced settings: the water and ice shown in photo landscapes.
 */
class AdvancedSettingsScreen : SettingsScreen() {
    override val title: String = Localizer.translate("Advanced")

    override fun buildItems() {
        // Clearing first lets a second start rebuild the list without duplicate groups.
        clear()
        val photoCategory = PreferenceGroup2("photo_landscapes", null)
        addItem(photoCategory)
        val waterItem = BooleanPreference("show_water", Localizer.translate("Water"))
        // The value is seeded before the listener is added, so seeding does not write back to the
        // option.
        waterItem.valueEvent.value = GeneralOptions.toShowWaterInPhotoLandscapes
        waterItem.valueEvent.add { v: Boolean -> GeneralOptions.toShowWaterInPhotoLandscapes = v }
        photoCategory.addItem(waterItem)
        val iceItem = BooleanPreference("show_ice", Localizer.translate("Ice"))
        iceItem.valueEvent.value = GeneralOptions.toShowIceInPhotoLandscapes
        iceItem.valueEvent.add { v: Boolean -> GeneralOptions.toShowIceInPhotoLandscapes = v }
        photoCategory.addItem(iceItem)
    }

    override fun onDispose() {
    }
}
