/*
 * Builds one group of three switches over DebugOptions flags; switchItem seeds each switch from
 * the flag's current value, then routes every change to the setter lambda passed with it.
 */
package app.settings

import app.preference.BooleanPreference
import app.preference.PreferenceGroup2
import yo.lib.mp.model.options.DebugOptions

/**
 * The debug settings screen: switches for the debug options, each written to [DebugOptions] as it
 * changes.
 */
class DebugSettingsViewModel : SettingsScreen() {
    override val title: String = "Debug"

    override fun buildItems() {
        // Rebuilding from empty means repeated starts still give one group.
        clear()
        val mainGroup = PreferenceGroup2("main", null)
        addItem(mainGroup)
        mainGroup.addItem(switchItem("debug_mode", "Debug mode", DebugOptions.isDebugMode) { DebugOptions.isDebugMode = it })
        mainGroup.addItem(switchItem("debug_panel", "Debug panel", DebugOptions.isPanelVisible) { DebugOptions.isPanelVisible = it })
        mainGroup.addItem(switchItem("splash_ads_disabled", "Splash ads disabled", DebugOptions.isSplashAdsDisabled) { DebugOptions.isSplashAdsDisabled = it })
    }

    /**
     * The seed is set before the listener is added, so the initial value does not trigger apply;
     * only later changes do.
     */
    private fun switchItem(id: String, title: String, value: Boolean, apply: (Boolean) -> Unit): BooleanPreference {
        val item = BooleanPreference(id, title)
        item.valueEvent.value = value
        item.valueEvent.add { v: Boolean -> apply(v) }
        return item
    }

    override fun onDispose() {
    }
}
