package json

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Reads parsed JSON elements as objects and maps.
 */
object JsonConverter {
    /**
     * Throws IllegalArgumentException when the element is not an object.
     */
    @JvmStatic
    fun toJsonObject(element: JsonElement): JsonObject = element.jsonObject

    @JvmStatic
    fun convert(element: JsonElement?): JsonObject? = element?.jsonObject

    @JvmStatic
    fun toMap(element: JsonElement): Map<String, JsonElement> = element.jsonObject
}

/**
 * Throws IllegalArgumentException when the element is not an object.
 */
fun JsonElement.toJsonObject(): JsonObject = jsonObject
