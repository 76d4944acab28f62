package app.api.request

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

/**
 * A new commenter token, to be paired with a sign-in.
 */
class CommenterTokenResponse(json: JsonObject) : ApiResult(json) {
    val token: String? = JsonHelper.getString(json, "commenterToken")

    companion object {
        fun fromJson(json: JsonObject): CommenterTokenResponse = CommenterTokenResponse(json)
    }
}
