/*
 * Holds per-group flags kept only on the device and converts them to and from a flat JSON object
 * with the keys isNew, isNotified and timestamp. GroupModel parses it from stored rows, and the
 * repository stringifies it when writing.
 */
package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.json.JsonHelper
import java.util.LinkedHashMap

/**
 * Extension for local group data like if showcase card was notified
 */
class LocalGroupModel {
	@JvmField
	var isNew = false
	var timestamp = 0L
	@JvmField
	var isNotified = true

	fun toJson(): JsonElement {
		val map = LinkedHashMap<String, JsonElement>()
		map["isNew"] = JsonPrimitive(isNew)
		map["isNotified"] = JsonPrimitive(isNotified)
		map["timestamp"] = JsonPrimitive(timestamp)
		return JsonObject(map)
	}

	companion object {
		fun fromJson(json: JsonElement): LocalGroupModel {
			// Missing keys fall back to the same defaults as the fields, so an empty object yields
			// a model equal to a new LocalGroupModel().
			val isNew = JsonHelper.getBoolean(json, "isNew", false)
			val isNotified = JsonHelper.getBoolean(json, "isNotified", true)
			val timestamp = JsonHelper.getLong(json, "timestamp", 0L)
			return LocalGroupModel().apply {
				this.isNew = isNew
				this.isNotified = isNotified
				this.timestamp = timestamp
			}
		}
	}

}
