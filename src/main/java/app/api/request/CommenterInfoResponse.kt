package app.api.request

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

/**
 * The profile of the commenter a token belongs to; a token not signed in yet has none.
 */
class CommenterInfoResponse(json: JsonObject) : ApiResult(json) {
    val profile: Commenter? = JsonHelper.getObject(json, "commenter")?.let { Commenter.fromJson(it) }

    val hasProfile: Boolean get() = isSuccess && profile != null

    companion object {
        fun fromJson(json: JsonObject): CommenterInfoResponse = CommenterInfoResponse(json)
    }
}
