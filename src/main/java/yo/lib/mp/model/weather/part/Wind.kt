/*
 * Wind holds speed, gusts and direction as numbers and copies, clears and reads them from JSON
 * sub-objects named after each field. On the speed and the direction it also carries the calm and
 * variable flags. When reading, the base entity data is taken from the whole object before the
 * three parts are taken from their keys.
 */
package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.yodata.YoDataEntity
import yo.lib.mp.model.yodata.YoNumber

/**
 * Wind speed and gusts in m/s, direction in degrees the wind comes from.
 */
class Wind : YoDataEntity() {
    val speed = WindSpeed()
    val gustsSpeed = YoNumber()
    val direction = WindDirection()

    fun setContent(p: Wind) {
        setDataEntity(p)
        speed.setNumber(p.speed)
        gustsSpeed.setNumber(p.gustsSpeed)
        direction.setNumber(p.direction)
        // The calm and variable flags are copied on their own, after the numbers.
        speed.calm = p.speed.calm
        direction.variable = p.direction.variable
    }

    override fun clear() {
        super.clear()
        speed.clear()
        gustsSpeed.clear()
        direction.clear()
    }

    fun readJson(json: JsonObject?) {
        // The base entity reads the whole wind object; each part then reads its own sub-object.
        super.reflectJson(json)
        speed.reflectJson(JsonHelper.getObject(json, "speed"))
        gustsSpeed.reflectJson(JsonHelper.getObject(json, "gustsSpeed"))
        direction.reflectJson(JsonHelper.getObject(json, "direction"))
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        // Each part whose toJsonObject is null is left out of the map.
        speed.toJsonObject()?.let { JsonHelper.putObject(map, "speed", it) }
        gustsSpeed.toJsonObject()?.let { JsonHelper.putObject(map, "gustsSpeed", it) }
        direction.toJsonObject()?.let { JsonHelper.putObject(map, "direction", it) }
    }

    override fun toString(): String = "speed=$speed, gusts=$gustsSpeed, direction=$direction"
}
