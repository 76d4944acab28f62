package app.api.request

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

/**
 * The fields every comments API request carries: who asks and about which landscape.
 */
open class BaseQuery {
    var commenterToken: String? = null

    /**
     * The landscape the comments belong to, as ApiConfig.landscapeQuery gives it.
     */
    var landscape: String? = null

    open fun toJson(): JsonObject {
        val map = mutableMapOf<String, JsonElement>()
        JsonHelper.putString(map, "commenterToken", commenterToken)
        JsonHelper.putString(map, "landscape", landscape)
        return JsonObject(map)
    }
}
