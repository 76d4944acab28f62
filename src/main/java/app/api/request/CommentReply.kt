/*
 * Builds a reply query's JSON object from all of the base query's fields plus parentHex, which
 * defaults to "root".
 */
package app.api.request

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

class CommentReply : BaseQuery() {
    var parentHex: String = "root"

    override fun toJson(): JsonObject {
        val map = mutableMapOf<String, JsonElement>()
        map.putAll(super.toJson())
        JsonHelper.putString(map, "parentHex", parentHex)
        return JsonObject(map)
    }
}
