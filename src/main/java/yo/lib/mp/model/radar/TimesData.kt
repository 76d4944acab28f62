/*
 * Holds the time steps of one radar image: the available time strings and an index into them for
 * the current one.
 */
package yo.lib.mp.model.radar

import kotlinx.serialization.json.jsonPrimitive
import kotlin.jvm.JvmField
import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonHelper

class TimesData {
	lateinit var updated: String
	@JvmField var current = -1
	lateinit var available: List<String>

	companion object {

		fun parseJson(json: JsonElement): TimesData? {
			val updated = JsonHelper.getString(json, "updated") ?: return null
			// A missing current keeps -1, which getCurrent treats as having no current time.
			val current = JsonHelper.getInt(json, "current", -1)
			val availableJsonList = JsonHelper.getArray(json, "available") ?: return null
			val availableList = ArrayList<String>()
			for (availableJson in availableJsonList) {
				val availableElement = availableJson.jsonPrimitive
				availableList.add(availableElement.content)
			}
			val result = TimesData()
			result.updated = updated
			result.current = current
			result.available = availableList
			return result
		}
	}

	/**
	 * With three times, current 2 returns the third entry, while current 3 or -1 returns null.
	 */
	fun getCurrent(): String? {
		val n = available.size
		return if (current < 0 || current >= n) {
			null
		} else {
			available[current]
		}
	}
}
