package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.yodata.YoNumber

/**
 * Wind speed; [calm] when the report says "calm" instead of a number.
 */
class WindSpeed : YoNumber() {
    var calm = false

    override fun clear() {
        super.clear()
        calm = false
    }

    override fun reflectJson(json: JsonObject?) {
        super.reflectJson(json)
        calm = JsonHelper.getString(json, "value") == "calm"
    }
}
