package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.yodata.YoNumber

/**
 * Wind direction in degrees; [variable] when the report says "variable" instead of a number.
 */
class WindDirection : YoNumber() {
    var variable = false

    override fun clear() {
        super.clear()
        variable = false
    }

    override fun reflectJson(json: JsonObject?) {
        super.reflectJson(json)
        variable = JsonHelper.getString(json, "value") == "variable"
    }
}
