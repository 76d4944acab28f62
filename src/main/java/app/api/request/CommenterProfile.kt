/*
 * Serializes a commenter's token and name as JSON string primitives in one object; both default to
 * empty strings.
 */
package app.api.request

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class CommenterProfile {
    var commenterToken: String = ""
    var name: String = ""

    fun toJson(): JsonObject {
        val json = mutableMapOf<String, JsonElement>()
        json.put("commenterToken", JsonPrimitive(commenterToken))
        json.put("name", JsonPrimitive(name))
        return JsonObject(json)
    }
}
