package l7

import core.AppHolder

/**
 * The unit of each aspect (temperature, wind speed, ...) and the level pressure is given for.
 * Only "custom" is edited, and [save] keeps its units in the app's preferences.
 */
class UnitSystem(
    private val key: String,
    private val title: String,
    private val units: MutableMap<String, String>,
    private var pressureLevel: String,
) {
    fun key(): String = key

    fun title(): String = title

    fun get(aspect: String): String? = units[aspect]

    fun getUnit(aspect: String): String? = units[aspect]

    fun setValue(aspect: String, unit: String) {
        units[aspect] = unit
    }

    /**
     * "sea" or "location"
     */
    fun pressureLevel(): String = pressureLevel

    fun setPressureLevel(level: String) {
        pressureLevel = level
    }

    /**
     * Temperatures of every unit are written with "°"
     */
    fun hasDegreeSign(): Boolean = true

    fun save() {
        val editor = prefs().edit()
        for ((aspect, unit) in units) {
            editor.putString("$key.$aspect", unit)
        }
        editor.putString("$key.pressureLevel", pressureLevel).apply()
    }

    /**
     * Replaces the units with those [save] stored, where there are any
     */
    fun load() {
        val p = prefs()
        for (aspect in units.keys.toList()) {
            p.getString("$key.$aspect", null)?.let { units[aspect] = it }
        }
        p.getString("$key.pressureLevel", null)?.let { pressureLevel = it }
    }

    fun copy(key: String, title: String): UnitSystem = UnitSystem(key, title, HashMap(units), pressureLevel)

    private fun prefs() = AppHolder.getContext().getSharedPreferences("units", 0)
}
