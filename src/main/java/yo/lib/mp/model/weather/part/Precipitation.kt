/*
 * Precipitation is read from and written to JSON, copied from another instance and cleared, and
 * its mode and intensity are turned into booleans and a 0-to-1 density. Any mode other than null
 * or "no" counts as precipitation. Each of clear, reflectJson and fillMap calls the base class
 * first and then handles the three own fields. Probability uses NaN to mean "not given", and NaN
 * is left out of the written JSON.
 */
package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.yodata.YoDataEntity

/**
 * Precipitation mode ("no", "rain", "snow", "hail", "snowAndRain") and intensity ("light", "regular",
 * "heavy").
 */
class Precipitation : YoDataEntity() {
    var mode: String? = null
    var intensity: String? = null

    /** Chance of precipitation, 0 to 1; NaN when the forecast gives none. */
    var probability = Float.NaN

    /**
     * Any mode string other than null and "no" counts, including values not in the listed set.
     */
    val have: Boolean get() = mode != null && mode != "no"

    @get:JvmName("hasPrecipitation")
    val isPrecipitation: Boolean get() = have

    val isRain: Boolean get() = mode == "rain"

    val isHail: Boolean get() = mode == "hail"

    /**
     * Provided when the mode was given at all, even when it is "no".
     */
    override fun isProvided(): Boolean = mode != null

    /**
     * Copies the base entity data first, then the three fields, so the result matches p.
     */
    fun setContent(p: Precipitation) {
        setDataEntity(p)
        mode = p.mode
        intensity = p.intensity
        probability = p.probability
    }

    override fun clear() {
        super.clear()
        mode = null
        intensity = null
        probability = Float.NaN
    }

    override fun reflectJson(json: JsonObject?) {
        super.reflectJson(json)
        mode = JsonHelper.getString(json, "mode")
        intensity = JsonHelper.getString(json, "intensity")
        probability = JsonHelper.getFloat(json, "probability")
    }

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        JsonHelper.putString(map, "mode", mode)
        JsonHelper.putString(map, "intensity", intensity)
        // NaN means "not given", so the key is left out and a later reflectJson reads it as
        // absent.
        if (!probability.isNaN()) JsonHelper.putFloat(map, "probability", probability)
    }

    override fun toString(): String = "mode=$mode, intensity=$intensity"

    fun isPrecipitation(): Boolean = have

    fun isSnow(): Boolean = mode == "snow"

    /** How dense the precipitation falls, 0 (none) to 1 (heavy), from its intensity. */
    val density: Float
        get() = if (!have) 0f else when (intensity) {
            "light" -> 0.25f
            "heavy" -> 1f
            else -> 0.5f
        }
}
