package app.api.request

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonHelper

/**
 * One comment as the server lists it; a top-level comment has the parent "root".
 */
class RawComment(json: JsonElement) {
    val id: String = JsonHelper.getString(json, "commentHex") ?: ""
    val commenterId: String = JsonHelper.getString(json, "commenterHex") ?: ""
    val parentId: String = JsonHelper.getString(json, "parentHex") ?: "root"
    val text: String = JsonHelper.getString(json, "markdown") ?: ""
    val html: String = JsonHelper.getString(json, "html") ?: ""
    val score: Int = JsonHelper.getInt(json, "score", 0)
    val date: String = JsonHelper.getString(json, "creationDate") ?: ""

    val isRoot: Boolean get() = parentId == "root"
}
