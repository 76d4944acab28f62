package app.api.request

import kotlinx.serialization.json.JsonObject

/**
 * The blocked commenters left after a commenter's block was changed.
 */
class CommentersListResponse(json: JsonObject) : CommenterResponse(json) {
    companion object {
        fun fromJson(json: JsonObject): CommentersListResponse = CommentersListResponse(json)
    }
}
