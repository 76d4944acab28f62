/*
 * Reads the commenters array of a comment server answer into Commenter objects.
 */
package app.api.request

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * The commenters the token's commenter has blocked.
 */
open class CommenterResponse(private val json: JsonObject) : ApiResult(json) {
    /**
     * A missing or non-array commenters field gives an empty list, not an error.
     */
    fun commenters(): List<Commenter> = (json["commenters"] as? JsonArray)?.map { Commenter.fromJson(it) } ?: emptyList()

    companion object {
        fun fromJson(json: JsonObject): CommenterResponse = CommenterResponse(json)
    }
}
