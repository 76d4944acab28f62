/*
 * Holds a photo landscape's server stats and moves them between two JSON shapes. fromServerJson
 * reads the server's answer, while toJsonString and fromJsonStringOrNull write and read a stored
 * copy of it.
 */
package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

/**
 * What the landscape server tells of a photo landscape: whether it is premium, its likes and
 * downloads.
 */
class ServerLandscapeInfo {
    var premium = false

    val isPremium: Boolean get() = premium

    var likesCount = 0

    var downloadsCount = 0

    /**
     * The LinkedHashMap keeps the keys in the written text in the order premium, likes, downloads.
     */
    fun toJsonString(): String {
        val map = LinkedHashMap<String, JsonElement>()
        JsonHelper.putBoolean(map, "premium", premium)
        JsonHelper.putInt(map, "likes", likesCount)
        JsonHelper.putInt(map, "downloads", downloadsCount)
        return JsonHelper.stringify(JsonObject(map))
    }

    companion object {
        /**
         * Reads what [toJsonString] wrote; null for null text.
         */
        fun fromJsonStringOrNull(text: String?): ServerLandscapeInfo? {
            val json = JsonHelper.parseObjectOrNull(text) ?: return null
            return ServerLandscapeInfo().apply {
                // Missing keys fall back to false and 0, so a partial object still yields an info.
                premium = JsonHelper.getBoolean(json, "premium", false)
                likesCount = JsonHelper.getInt(json, "likes", 0)
                downloadsCount = JsonHelper.getInt(json, "downloads", 0)
            }
        }

        /**
         * Reads the server's landscape_info answer.
         */
        fun fromServerJson(json: JsonObject): ServerLandscapeInfo {
            return ServerLandscapeInfo().apply {
                // The server's flag is "isPremium", not the "premium" key that toJsonString
                // writes, so stored text must go through fromJsonStringOrNull instead.
                premium = JsonHelper.getBoolean(json, "isPremium", false)
                likesCount = JsonHelper.getInt(json, "likes", 0)
                downloadsCount = JsonHelper.getInt(json, "downloads", 0)
            }
        }
    }
}
