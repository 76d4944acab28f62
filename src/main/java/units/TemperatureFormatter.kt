package units

import core.AppHolder
import i18n.Localizer
import l7.UnitSystem
import rs.lib.mp.event.MotionSignal
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Formats weather values in the units of the chosen unit system. Values come in base units:
 * temperature in °C, wind speed in m/s, distance and visibility in m, pressure in mb,
 * precipitation in mm.
 */
object TemperatureFormatter {
    /**
     * Dispatched when the unit system changes
     */
    @JvmField
    val onChange = MotionSignal<Unit>()

    private val systems = LinkedHashMap<String, UnitSystem>()

    private var current: UnitSystem

    init {
        addSystem("us", "US", "f", "mph", "mile", "inHg", "in")
        addSystem("metric", "Metric", "c", "m/s", "km", "mb", "mm")
        addSystem("uk", "UK", "c", "mph", "mile", "mb", "mm")
        addSystem("finland", "Finland", "c", "m/s", "km", "mb", "mm")
        addSystem("russia", "Russia", "c", "m/s", "km", "mmHg", "mm")
        systems["custom"] = checkNotNull(systems["metric"]).copy("custom", "Custom")
        current = checkNotNull(systems["metric"])
    }

    private fun addSystem(key: String, title: String, t: String, wind: String, distance: String, pressure: String, precipitation: String) {
        val units = hashMapOf(
            "temperature" to t,
            "wind_speed" to wind,
            "distance" to distance,
            "visibility" to distance,
            "pressure" to pressure,
            "precipitation" to precipitation,
        )
        systems[key] = UnitSystem(key, title, units, "sea")
    }

    @JvmStatic
    fun getInstance(): TemperatureFormatter = this

    /**
     * The key of the chosen unit system, which tells the region ("russia", "us", ...)
     */
    fun getRegionId(): String = current.key()

    @JvmStatic
    fun getUnitSystem(): UnitSystem = current

    @JvmStatic
    fun currentUnitSystem(): UnitSystem = current

    /**
     * The system of [key]; "custom" first reads its stored units.
     */
    @JvmStatic
    fun getUnitSystem(key: String): UnitSystem {
        val system = systems[key] ?: throw IllegalArgumentException("Unknown unit system: $key")
        if (key == "custom") system.load()
        return system
    }

    @JvmStatic
    fun setUnitSystem(key: String) {
        val system = getUnitSystem(key)
        if (system === current) return
        current = system
        onChange.dispatch(Unit)
    }

    @JvmStatic
    fun selectUnitSystem(key: String) = setUnitSystem(key)

    /**
     * Switches to [key] again, so that the edited units of "custom" take effect.
     */
    @JvmStatic
    fun resetUnitSystem(key: String) {
        current = getUnitSystem(key)
        onChange.dispatch(Unit)
    }

    /**
     * The system of the device's country
     */
    @JvmStatic
    fun getDefaultUnitSystem(): String {
        val country = AppHolder.getContext().resources.configuration.locales[0].country
        return when (country) {
            "US", "LR", "MM" -> "us"
            "GB" -> "uk"
            "FI" -> "finland"
            "RU", "BY" -> "russia"
            else -> "metric"
        }
    }

    @JvmStatic
    fun currentLabel(): String = Localizer.get(current.title())

    /**
     * [value] (base units) of [aspect] in the chosen unit, with the unit when [withUnits] is set:
     * 21.4 °C gives "21°" or "21°C", 5 m/s gives "11 mph" in the US system; inches of mercury
     * keep two decimals (1001 mb gives "29.56 inHg").
     */
    @JvmStatic
    fun formatValue(aspect: String, value: Float, withUnits: Boolean): String {
        val unit = current.getUnit(aspect) ?: return formatNumber(value)
        val converted = convert(value, unit)
        val number = if (aspect == "temperature") converted.roundToInt().toString() + "°"
            else if (unit == "inHg") String.format(Locale.US, "%.2f", converted) else formatNumber(converted)
        if (!withUnits) return number
        if (aspect == "temperature") return number + unit.uppercase(Locale.US)
        return number + " " + formatUnit(unit)
    }

    @JvmStatic
    fun format(aspect: String, value: Float, withUnits: Boolean): String = formatValue(aspect, value, withUnits)

    @JvmStatic
    fun formatWithUnits(aspect: String, value: Float, withUnits: Boolean): String = formatValue(aspect, value, withUnits)

    /**
     * The label of a unit id, in the app's language
     */
    @JvmStatic
    fun formatUnit(unit: String): String {
        val label = when (unit) {
            "c" -> "°C"
            "f" -> "°F"
            "mile" -> "mi"
            else -> unit
        }
        return Localizer.get(label)
    }

    private fun convert(value: Float, unit: String): Float {
        return when (unit) {
            "f" -> value * 9f / 5f + 32f
            "km/h" -> value * 3.6f
            "mph" -> value * 2.236936f
            "kn" -> value * 1.943844f
            "km" -> value / 1000f
            "mile" -> value / 1609.344f
            "mmHg" -> value * 0.750062f
            "inHg" -> value * 0.02953f
            "in" -> value / 25.4f
            else -> value
        }
    }

    /**
     * Whole numbers from 10 up, one decimal below: "12", "3.5"
     */
    private fun formatNumber(v: Float): String {
        if (abs(v) >= 10f) return v.roundToInt().toString()
        val r = (v * 10).roundToInt() / 10f
        return if (r == r.toInt().toFloat()) r.toInt().toString() else String.format(Locale.US, "%.1f", r)
    }
}
