package app.api.request

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

/**
 * The server's answer to a new comment: the comment's id and its rendered body.
 */
class CommentPayload(json: JsonObject) : ApiResult(json) {
    val hex: String = JsonHelper.getString(json, "commentHex") ?: ""
    val html: String = JsonHelper.getString(json, "html") ?: ""

    val id: String get() = hex
}
