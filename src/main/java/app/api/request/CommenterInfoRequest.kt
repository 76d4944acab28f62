/*
 * Builds the JSON body that asks the comment server for the profile behind a commenter token.
 */
package app.api.request

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

class CommenterInfoRequest(private val commenterToken: String) {
    fun toJson(): JsonObject {
        val map = mutableMapOf<String, JsonElement>()
        JsonHelper.putString(map, "commenterToken", commenterToken)
        return JsonObject(map)
    }
}
