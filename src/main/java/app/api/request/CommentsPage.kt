package app.api.request

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

/**
 * The server's answer to a comments request: the comments, their authors by id, the total count
 * and whether the asking commenter moderates the thread.
 */
class CommentsPage(json: JsonObject) : ApiResult(json) {
    val comments: List<RawComment> = JsonHelper.getArray(json, "comments")?.map { RawComment(it) } ?: emptyList()
    val commenters: Map<String, Commenter> = JsonHelper.getObject(json, "commenters")?.mapValues { Commenter.fromJson(it.value) } ?: emptyMap()
    val total: Int = JsonHelper.getInt(json, "total", 0)
    val isModerator: Boolean = JsonHelper.getBoolean(json, "isModerator")

    companion object {
        fun fromJson(json: JsonObject): CommentsPage = CommentsPage(json)
    }
}
