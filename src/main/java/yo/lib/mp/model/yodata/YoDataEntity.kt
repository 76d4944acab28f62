/*
 * Holds an error code and a source tag that the typed data values share. The string "notProvided"
 * in error marks a value as absent. reflectJson reads both fields from a JSON object, fillMap
 * writes them back for toJsonObject, and deserialize reads them through a kotlinx JSON decoder.
 * Subclasses extend clear, reflectJson and fillMap and call the base version first.
 */
package yo.lib.mp.model.yodata

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonPrimitive

open class YoDataEntity {
    @JvmField
    var error: String? = null
    @JvmField
    var source: String? = null

    fun setDataEntity(p: YoDataEntity) {
        error = p.error
        source = p.source
    }

    /**
     * A null error counts as provided, and so does any error other than "notProvided".
     */
    open fun isProvided(): Boolean {
        return error != "notProvided"
    }

    open fun clear() {
        error = "notProvided"
        source = null
    }

    open fun reflectJson(json: JsonObject?) {
        if (json == null) {
            error = "notProvided"
            source = null
            return
        }
        error = JsonHelper.getString(json, "error") ?: null
        source = JsonHelper.getString(json, "source")
    }

    open fun fillMap(map: MutableMap<String, JsonElement>) {
        // A null error or "notProvided" writes nothing, so source is written only alongside a real
        // error.
        if (error != null && error != "notProvided") {
            JsonHelper.putString(map, "error", error)
            JsonHelper.putString(map, "source", source)
        }
    }

    fun toJsonObject(): JsonObject? {
        val o = LinkedHashMap<String, JsonElement>()
        fillMap(o)
        // Returns null when fillMap wrote nothing; for example, a base entity with a null error
        // gives an empty map and so null.
        if (o.isEmpty()) return null
        return JsonObject(o)
    }

    open fun deserialize(decoder: JsonDecoder, node: JsonObject) {
        val error = node["error"]?.let { it.jsonPrimitive }
        if (error != null) {
            this.error = decoder.json.decodeFromJsonElement(String.serializer(), error)
        } else {
            this.error = null
        }
        // When "source" is absent, source keeps whatever it held before.
        val source = node["source"]?.let { it.jsonPrimitive }
        if (source != null) {
            this.source = decoder.json.decodeFromJsonElement(String.serializer(), source)
        }
    }

    override fun toString(): String {
        return "YoDataEntity"
    }
}
