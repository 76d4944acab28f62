package l7

import units.TemperatureFormatter

/**
 * The label a unit is listed under, in the app's language.
 */
object AspectLabels {
    @JvmStatic
    fun label(unit: String): String = TemperatureFormatter.formatUnit(unit)
}
