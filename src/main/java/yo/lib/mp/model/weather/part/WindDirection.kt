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

    /**
     * Turns the shorter way round: 350 towards 10 at fraction 0.5 gives 0, not 180.
     */
    override fun interpolate(n2: YoNumber, fraction: Float) {
        if (value.isNaN() || n2.value.isNaN()) return
        val turn = ((n2.value - value) % 360f + 540f) % 360f - 180f
        value = ((value + fraction * turn) % 360f + 360f) % 360f
    }
}
