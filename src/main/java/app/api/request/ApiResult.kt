package app.api.request

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

/**
 * The success flag and message every comment server answer carries.
 */
open class ApiResult(json: JsonObject) {
    val isSuccess: Boolean = JsonHelper.getBoolean(json, "success")
    val message: String? = JsonHelper.getString(json, "message")

    /**
     * The message of a failed answer.
     */
    val error: String? get() = if (isSuccess) null else message

    companion object {
        fun fromJson(json: JsonObject): ApiResult = ApiResult(json)
    }
}
