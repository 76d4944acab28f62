/*
 * Serializes a commenter's hex and token into a JSON object through JsonHelper; both fields
 * default to empty strings until set.
 */
package app.api.request

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

class CommenterInfo {
    var commenterToken: String = ""
    var commenterHex: String = ""

    fun toJson(): JsonObject {
        val json = mutableMapOf<String, JsonElement>()
        JsonHelper.putString(json, "commenterHex", commenterHex)
        JsonHelper.putString(json, "commenterToken", commenterToken)
        return JsonObject(json)
    }
}
