/*
 * Sky holds the cloud state, precipitation, thunderstorm and description, plus the clouds it is
 * turning into and how far that turn has gone. setContent and clear cover all six pieces of state.
 * readJson and writeJson cover only the four parts that have JSON keys, so cloudsNext and the
 * phase come only through setContent and the setter. getOvercastTransitionPhase blends the current
 * and next clouds by the phase.
 */
package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.yodata.YoString

/**
 * Clouds ("clear", "fair", "partlyCloudy", "mostlyCloudy", "overcast"), precipitation,
 * thunderstorm and the description of the sky.
 */
class Sky {
    val clouds = YoString()
    val precipitation = Precipitation()
    val thunderstorm = Thunderstorm()
    val description = SkyDescription()

    /**
     * Clouds the sky is turning into, [getCloudsTransitionPhase] of the way (0 to 1).
     */
    val cloudsNext = YoString()

    /**
     * Fraction from 0 to 1 of the way from clouds to cloudsNext; clear resets it to 0.
     */
    private var cloudsPhase = 0f

    fun getCloudsTransitionPhase(): Float = cloudsPhase

    fun setCloudsTransitionPhase(value: Float) {
        cloudsPhase = value
    }

    /**
     * How far the sky is overcast, 0 to 1, along the clouds' transition to [cloudsNext].
     */
    fun getOvercastTransitionPhase(): Float {
        // Example: clouds "partlyCloudy", cloudsNext "overcast", phase 0.3 gives 0 + (1 - 0) * 0.3
        // = 0.3. With no cloudsNext, the current value, 0 or 1, is returned unblended.
        val now = if (clouds.value == "overcast") 1f else 0f
        val nextClouds = cloudsNext.value ?: return now
        val next = if (nextClouds == "overcast") 1f else 0f
        return now + (next - now) * cloudsPhase
    }

    fun setContent(p: Sky) {
        clouds.setString(p.clouds)
        precipitation.setContent(p.precipitation)
        thunderstorm.setContent(p.thunderstorm)
        description.setContent(p.description)
        cloudsNext.setString(p.cloudsNext)
        cloudsPhase = p.cloudsPhase
    }

    fun clear() {
        clouds.clear()
        precipitation.clear()
        thunderstorm.clear()
        description.clear()
        cloudsNext.clear()
        cloudsPhase = 0f
    }

    /**
     * A missing sub-object passes null to that part's reflectJson.
     */
    fun readJson(json: JsonObject?) {
        clouds.reflectJson(JsonHelper.getObject(json, "clouds"))
        precipitation.reflectJson(JsonHelper.getObject(json, "precipitation"))
        thunderstorm.reflectJson(JsonHelper.getObject(json, "thunderstorm"))
        description.reflectJson(JsonHelper.getObject(json, "description"))
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        // A part whose toJsonObject gives null adds no key to the map.
        clouds.toJsonObject()?.let { JsonHelper.putObject(map, "clouds", it) }
        precipitation.toJsonObject()?.let { JsonHelper.putObject(map, "precipitation", it) }
        thunderstorm.toJsonObject()?.let { JsonHelper.putObject(map, "thunderstorm", it) }
        description.toJsonObject()?.let { JsonHelper.putObject(map, "description", it) }
    }

    override fun toString(): String = "clouds=$clouds, precipitation=$precipitation, thunderstorm=$thunderstorm"

    fun isOvercast(): Boolean = clouds.value == "overcast"
}
