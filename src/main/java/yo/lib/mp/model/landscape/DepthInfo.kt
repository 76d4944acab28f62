/*
 * Holds the depth settings of a landscape view: five float distances and offsets that start at the
 * companion defaults and can be replaced from JSON.
 */
package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonHelper

class DepthInfo {
    var horizonMeters = HORIZON_METERS
        private set
    var nearMeters = NEAR_METERS
        private set
    var farMeters = FAR_METERS
        private set
    var horizonStartDepth = HORIZON_START_DEPTH
        private set
    var horizonGraphShiftX = HORIZON_GRAPH_SHIFT_X
        private set

    /**
     * Every call overwrites all five fields, so a second read does not keep values from the first;
     * each fallback literal equals the matching companion constant.
     */
    fun readJson(json: JsonElement) {
        nearMeters = JsonHelper.getFloatOr(json, "nearMeters", 300f)
        farMeters = JsonHelper.getFloatOr(json, "farMeters", 1500f)
        horizonMeters = JsonHelper.getFloatOr(json, "horizonMeters", 0f)
        horizonStartDepth = JsonHelper.getFloatOr(json, "horizonStartDepth", 1f)
        horizonGraphShiftX = JsonHelper.getFloatOr(json, "horizonGraphShiftX", 5000f)
    }

    companion object {
        private const val HORIZON_METERS = 0f
        private const val NEAR_METERS = 300f
        private const val FAR_METERS = 1500f
        private const val HORIZON_START_DEPTH = 1f
        private const val HORIZON_GRAPH_SHIFT_X = 5000f
    }
}
