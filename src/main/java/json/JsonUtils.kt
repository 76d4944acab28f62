package json

import org.json.JSONObject

object JsonUtils {
    /**
     * The string under the key, or null when the key is missing or null.
     */
    fun getStringOrNull(json: JSONObject, key: String): String? {
        if (!json.has(key) || json.isNull(key)) return null
        return json.getString(key)
    }
}
