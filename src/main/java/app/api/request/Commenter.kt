/*
 * Holds a comment author and converts it to and from the server's JSON, mapping id to commenterHex
 * and avatarUrl to photo.
 */
package app.api.request

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

/**
 * A comment author as the comment server describes it.
 */
class Commenter(var name: String) {
    var id: String = ""
    var avatarUrl: String? = null

    fun toJsonString(): String {
        val map = mutableMapOf<String, JsonElement>()
        JsonHelper.putString(map, "commenterHex", id)
        JsonHelper.putString(map, "name", name)
        JsonHelper.putString(map, "photo", avatarUrl)
        return JsonHelper.stringify(JsonObject(map))
    }

    /**
     * Gives only the name, so a Commenter prints as its name.
     */
    override fun toString(): String = name

    companion object {
        fun fromJson(json: JsonElement): Commenter {
            // A missing name or commenterHex becomes an empty string, while a missing photo stays
            // null.
            val commenter = Commenter(JsonHelper.getString(json, "name") ?: "")
            commenter.id = JsonHelper.getString(json, "commenterHex") ?: ""
            commenter.avatarUrl = JsonHelper.getString(json, "photo")
            return commenter
        }
    }
}
