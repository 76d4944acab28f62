package layouts

/**
 * Row layouts of the settings lists.
 */
object ItemLayouts {
    val locationWeatherSettingsItem = android.R.layout.simple_list_item_2
}
