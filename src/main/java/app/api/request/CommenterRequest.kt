package app.api.request

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

/**
 * Asks about commenters on behalf of the token's commenter; with a hex, about that commenter.
 */
class CommenterRequest(private val commenterToken: String?, private val commenterHex: String? = null) {
    fun toJson(): JsonObject {
        val map = mutableMapOf<String, JsonElement>()
        JsonHelper.putString(map, "commenterToken", commenterToken)
        JsonHelper.putString(map, "commenterHex", commenterHex)
        return JsonObject(map)
    }
}
