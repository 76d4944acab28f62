/*
 * Holds a nullable string together with the base error and source, and assigning value through its
 * setter resets error to null.
 */
package yo.lib.mp.model.yodata

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

open class YoString : YoDataEntity {
    var value: String? = null
        set(value) {
            field = value
            super.error = null
        }

    constructor()

    fun setString(p: YoString) {
        // value is copied before error so that the setter's reset does not wipe out the copied
        // error.
        value = p.value
        error = p.error
        source = p.source
    }

    override fun isProvided(): Boolean {
        return value != null
    }

    override fun clear() {
        // value is cleared before super.clear so that the base sets "notProvided" after the
        // setter's reset.
        value = null
        super.clear()
    }

    override fun reflectJson(json: JsonObject?) {
        super.reflectJson(json)
        // This assignment runs after super.reflectJson, so the setter then resets error to null.
        value = json?.let { JsonHelper.getString(json, "value") }
    }

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        JsonHelper.putString(map, "value", value)
    }

    override fun toString(): String {
        return value.toString()
    }
}
