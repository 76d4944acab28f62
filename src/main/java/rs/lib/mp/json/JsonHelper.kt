/*
 * Reads and writes kotlinx JSON trees: the parse functions turn text into a JsonElement with a
 * lenient parser, the put functions edit a mutable map that callers later wrap as a JsonObject,
 * and the get functions read typed fields back with fallbacks. Writers and readers pair up by
 * convention: putDouble and putFloat drop a NaN key, and getDouble and getFloat return NaN for a
 * missing key, so NaN survives a round trip as absence. stringify and encodeToString each build a
 * fresh Json configuration per call, and nothing is shared between calls.
 */
package rs.lib.mp.json

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

object JsonHelper {
    /**
     * Lenient mode lets parseElement accept input, such as unquoted keys and string values, that
     * strict JSON rejects.
     */
    private fun configureLenient(json: JsonBuilder) {
        json.isLenient = true
    }

    @JvmStatic
    fun parseArray(data: String?): JsonArray? {
        // Returns null both for null input and for text that fails to parse, since a failed
        // ParseResult has no element. A parsed value that is not an array still throws from
        // jsonArray.
        val result = parseResult(data)
        val element = result?.element ?: return null
        return element.jsonArray
    }

    @JvmStatic
    fun parseObject(text: String): JsonObject {
        // Throws on malformed text or when the top-level value is not an object.
        return parseElement(text).jsonObject
    }

    @JvmStatic
    fun parseObjectOrNull(data: String?): JsonObject? {
        // Only null input is tolerated here; malformed text still throws from parseObject.
        if (data == null) return null
        return parseObject(data)
    }

    @JvmStatic
    fun parseObjectSafely(data: String?): JsonObject? {
        val parseResult = parseResult(data)
        // Parse failures become null, but valid JSON that is not an object, such as [1,2], still
        // throws from jsonObject.
        val element = parseResult?.element ?: return null
        return element.jsonObject
    }

    @JvmStatic
    fun parseResult(data: String?): ParseResult? {
        // Null input yields null rather than a ParseResult. Otherwise exactly one of element or
        // error is set, and every Exception from parsing is captured instead of thrown.
        if (data == null) return null
        return try {
            ParseResult(element = parseElement(data))
        } catch (exception: SerializationException) {
            ParseResult(error = exception)
        } catch (exception: IllegalStateException) {
            ParseResult(error = exception)
        } catch (exception: Exception) {
            ParseResult(error = exception)
        }
    }

    /**
     * When built by parseResult, this holds either the parsed element or the caught exception,
     * never both.
     */
    class ParseResult(
        val element: JsonElement? = null,
        val error: Exception? = null,
    )

    fun createChildObject(parentMap: MutableMap<String, JsonElement>, name: String): MutableMap<String, JsonElement> {
        /**
         * The child is stored under name in parentMap right away, replacing any existing entry.
         * The map passed to that JsonObject is then returned so the caller can fill it in.
         */
        val out = LinkedHashMap<String, JsonElement>()
        putObject(parentMap, name, JsonObject(out))
        return out
    }

    @JvmStatic
    fun putDouble(map: MutableMap<String, JsonElement>, key: String, value: Double) {
        // NaN removes the key instead of writing it, so getDouble later reads the absence back as
        // NaN.
        if (value.isNaN()) {
            map.remove(key)
            return
        }
        // The value is stored as a string primitive of its toString form, e.g. 1.5 becomes the
        // quoted text "1.5". getDouble still reads it, because doubleOrNull parses the primitive's
        // content.
        map[key] = JsonPrimitive(value.toString())
    }

    @JvmStatic
    fun putFloat(map: MutableMap<String, JsonElement>, key: String, value: Float) {
        // Same rules as putDouble: NaN removes the key, and other values are written as quoted
        // toString text.
        if (value.isNaN()) {
            map.remove(key)
            return
        }
        map[key] = JsonPrimitive(value.toString())
    }

    @JvmStatic
    fun putInt(map: MutableMap<String, JsonElement>, key: String, value: Int) {
        map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun putIntIfChanged(map: MutableMap<String, JsonElement>, key: String, value: Int, original: Int) {
        // An unchanged value leaves the map untouched, so a key already present keeps its old
        // entry. putBooleanIfChanged removes the key in that case instead.
        if (value != original) {
            map[key] = JsonPrimitive(value)
        }
    }

    @JvmStatic
    fun putLong(map: MutableMap<String, JsonElement>, key: String, value: Long) {
        map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun putBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean?) {
        // Unlike putString, a null here writes an explicit JSON null rather than removing the key,
        // so containsKey still reports it.
        if (value == null) {
            map[key] = JsonNull
        } else {
            map[key] = JsonPrimitive(value)
        }
    }

    @JvmStatic
    fun putString(map: MutableMap<String, JsonElement>, key: String, value: String?) {
        if (value == null) {
            map.remove(key)
            return
        }
        map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun putArray(map: MutableMap<String, JsonElement>, key: String, value: JsonArray?) {
        if (value != null) {
            map[key] = value
        } else {
            map.remove(key)
        }
    }

    @JvmStatic
    fun putObject(map: MutableMap<String, JsonElement>, key: String, value: JsonObject?) {
        if (value != null) {
            map[key] = value
        } else {
            map.remove(key)
        }
    }

    @JvmStatic
    fun putBooleanIfChanged(map: MutableMap<String, JsonElement>, key: String, value: Boolean, original: Boolean) {
        // An unchanged value removes the key, so only differences from original remain. For
        // example, value=true with original=true deletes key, while value=false with original=true
        // stores false.
        if (value == original) {
            map.remove(key)
            return
        }
        map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun stringify(element: JsonElement?): String {
        // A null element produces the literal text null; stringifyOrNull returns a Kotlin null
        // instead.
        if (element == null) return "null"
        val json = Json { configureEncoder(this) }
        return json.encodeToString(JsonElement.serializer(), element)
    }

    private fun configureEncoder(json: JsonBuilder) {
        // allowSpecialFloatingPointValues lets NaN and Infinity number primitives encode instead
        // of failing.
        json.encodeDefaults = true
        json.allowSpecialFloatingPointValues = true
    }

    @JvmStatic
    fun encodeToString(e: JsonElement): String {
        // Differs from stringify only by leaving encodeDefaults off. Output is compact either way,
        // since prettyPrint is not set.
        val json = Json { configureCompact(this) }
        return json.encodeToString(JsonElement.serializer(), e)
    }

    private fun configureCompact(json: JsonBuilder) {
        json.allowSpecialFloatingPointValues = true
    }

    @JvmStatic
    fun stringifyOrNull(element: JsonElement?): String? {
        if (element == null) return null
        return encodeToString(element)
    }

    @JvmStatic
    fun getArray(element: JsonElement?, name: String): JsonArray? {
        // A missing key yields null, but a present value that is not an array, or an element that
        // is not an object, throws.
        val obj = element?.jsonObject
        val value = obj?.get(name) ?: return null
        return value.jsonArray
    }

    @JvmStatic
    fun getString(element: JsonElement?, name: String): String? {
        val obj = element?.jsonObject
        // Returns null for a missing key and for an explicit JSON null value, since contentOrNull
        // is null for JsonNull.
        return obj?.get(name)?.let { it.jsonPrimitive.contentOrNull }
    }

    @JvmStatic
    fun getStringOr(element: JsonElement?, name: String, default: String): String {
        // A JsonNull element short-circuits to the default; any other non-object element throws
        // from jsonObject.
        if (element is JsonNull) return default
        val obj = element?.jsonObject
        val value = obj?.get(name) ?: return default
        return value.jsonPrimitive.contentOrNull ?: default
    }

    @JvmStatic
    fun getBoolean(element: JsonElement?, name: String, fallback: Boolean = false): Boolean {
        // fallback is non-null, so getBooleanOrNull cannot return null here and checkNotNull never
        // fails.
        return checkNotNull(getBooleanOrNull(element, name, fallback))
    }

    @JvmStatic
    fun getBooleanOrNull(element: JsonElement?, name: String, fallback: Boolean? = null): Boolean? {
        if (element is JsonNull) return fallback
        val obj = element?.jsonObject
        val value = obj?.get(name) ?: return fallback
        // A value that is not a boolean, e.g. "yes", gives the fallback.
        return value.jsonPrimitive.booleanOrNull ?: fallback
    }

    @JvmStatic
    fun getDouble(element: JsonElement?, name: String): Double {
        val obj = element?.jsonObject
        // Missing keys and non-numeric or null values all become NaN, which matches putDouble's
        // removal of NaN.
        val value = obj?.get(name)?.let { it.jsonPrimitive.doubleOrNull }
        return value ?: Double.NaN
    }

    @JvmStatic
    fun getFloat(element: JsonElement?, name: String): Float {
        val obj = element?.jsonObject
        val value = obj?.get(name)?.let { it.jsonPrimitive.floatOrNull }
        return value ?: Float.NaN
    }

    @JvmStatic
    fun getFloatOr(element: JsonElement?, name: String, fallback: Float): Float {
        val obj = element?.jsonObject
        // Same lookup as getFloat, but returns the caller's value instead of NaN when the key is
        // missing or not a number.
        val value = obj?.get(name)?.let { it.jsonPrimitive.floatOrNull }
        return value ?: fallback
    }

    @JvmStatic
    fun getInt(element: JsonElement?, name: String, fallback: Int): Int {
        if (element is JsonNull) return fallback
        val obj = element?.jsonObject
        // A value that does not parse as an Int, e.g. "abc", gives the fallback.
        val value = obj?.get(name)?.let { it.jsonPrimitive.intOrNull }
        return value ?: fallback
    }

    @JvmStatic
    fun getLong(element: JsonElement?, name: String, fallback: Long): Long {
        if (element is JsonNull) return fallback
        val obj = element?.jsonObject
        val value = obj?.get(name)?.let { it.jsonPrimitive.longOrNull }
        return value ?: fallback
    }

    @JvmStatic
    fun getObject(element: JsonElement?, path: String): JsonObject? {
        // Resolves path through nested objects. A missing segment or a JSON null at the end gives
        // null, while a final value that is not an object throws.
        val target = getByPath(element, path) ?: return null
        if (target is JsonNull) return null
        return target.jsonObject
    }

    @JvmStatic
    fun containsKey(element: JsonElement?, name: String): Boolean {
        if (element == null) return false
        if (element is JsonNull) return false
        // A key mapped to explicit JSON null counts as present, because the map holds JsonNull
        // rather than a Kotlin null.
        return element.jsonObject[name] != null
    }

    @JvmStatic
    fun parseElement(text: String): JsonElement {
        // A new lenient Json instance is built on every call. Malformed text throws a
        // SerializationException, which parseResult catches.
        return Json { configureLenient(this) }.parseToJsonElement(text)
    }

    // Segments separated by "/" descend into nested objects.
    fun getByPath(element: JsonElement?, path: String): JsonElement? {
        // For "a/b/c", the first segment a is resolved through getObject, then the remainder b/c
        // recurses on that object, until c is read directly. A missing or null intermediate object
        // makes every later step return null.
        val index = path.indexOf("/")
        if (index != -1) {
            val key = path.substring(0, index)
            val childPath = path.substring(index + 1)
            return getByPath(getObject(element, key), childPath)
        }
        val obj = element?.jsonObject
        return obj?.get(path)
    }

    fun hasContent(element: JsonElement?): Boolean {
        if (element == null) return false
        // Throws for any element that is not an object, including JsonNull.
        val obj = element.jsonObject
        return obj.isNotEmpty()
    }

    fun toMap(jsonObject: JsonObject?): MutableMap<String, JsonElement> {
        val out = LinkedHashMap<String, JsonElement>()
        if (jsonObject == null) return out
        // Makes a shallow, order-preserving copy into a new mutable map that the put functions can
        // edit; a null input gives an empty map.
        jsonObject.entries.forEach { (key, value) -> out[key] = value }
        return out
    }
}
