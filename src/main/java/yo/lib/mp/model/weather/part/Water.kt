/*
 * Water holds the swimming temperature as one number, with copy, clear and JSON read and write
 * under the key "swimmingTemperature". When the number has no JSON form, the key is left out of
 * the written map.
 */
package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.yodata.YoNumber

/**
 * The water near the place: its temperature for swimming, degrees Celsius.
 */
class Water {
    val swimmingTemperature = YoNumber()

    fun setContent(p: Water) {
        swimmingTemperature.setNumber(p.swimmingTemperature)
    }

    fun clear() {
        swimmingTemperature.clear()
    }

    fun readJson(json: JsonObject?) {
        swimmingTemperature.reflectJson(JsonHelper.getObject(json, "swimmingTemperature"))
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        swimmingTemperature.toJsonObject()?.let { JsonHelper.putObject(map, "swimmingTemperature", it) }
    }
}
