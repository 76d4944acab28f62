package yo.lib.mp.model.landscape

import geom.Vector2
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

/**
 * The parallax of a landscape view: the depth in focus, how far the picture shifts (shares of its
 * width along x and y) and how fast the viewpoint circles, in rotations per second.
 */
class ParallaxInfo {
    var focus = 0f

    var radiusFactor: Vector2? = null

    var speedRps = SPEED_RPS

    fun readJson(json: JsonObject) {
        focus = JsonHelper.getFloatOr(json, "focus", 0f)
        val radiusJson = JsonHelper.getObject(json, "radius")
        radiusFactor = if (radiusJson != null) {
            Vector2(JsonHelper.getFloat(radiusJson, "x"), JsonHelper.getFloat(radiusJson, "y"))
        } else null
        speedRps = JsonHelper.getFloatOr(json, "speedRps", SPEED_RPS)
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonHelper.putFloat(map, "focus", focus)
        val radius = radiusFactor
        if (radius != null) {
            val radiusJson = JsonHelper.createChildObject(map, "radius")
            JsonHelper.putFloat(radiusJson, "x", radius.x)
            JsonHelper.putFloat(radiusJson, "y", radius.y)
        }
        JsonHelper.putFloat(map, "speedRps", speedRps)
    }

    companion object {
        const val SPEED_RPS = 0.1f
    }
}
