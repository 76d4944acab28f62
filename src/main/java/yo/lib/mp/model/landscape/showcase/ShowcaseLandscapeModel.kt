/*
 * Parses one showcase landscape from JSON, including its list of view ids, and answers whether it
 * offers a given view.
 */
package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive
import rs.lib.mp.json.JsonHelper

class ShowcaseLandscapeModel {
	@JvmField
	var id = 0
	var name: String? = null
	var version = 0
	var isPremium: Boolean? = null
	var isWithWater = false
	var downloads = 0L
	var views: Array<String> = arrayOf()

	companion object {
		fun fromJson(json: JsonElement): ShowcaseLandscapeModel {
			val id = JsonHelper.getInt(json, "id", 0)
			val name = JsonHelper.getString(json, "name")
			val version = JsonHelper.getInt(json, "version", 0)
			// isPremium stays null when the key is absent, so callers can tell an unstated flag
			// from an explicit false.
			var isPremium: Boolean? = null
			val premiumElement = JsonHelper.containsKey(json, "isPremium")
			if (premiumElement) {
				isPremium = JsonHelper.getBoolean(json, "isPremium",  false)
			}
			val downloads = JsonHelper.getLong(json, "downloads", 0)
			val viewJsonList = mutableListOf<String>()
			
			// Each views element is read as a JSON primitive's content; a non-primitive element
			// makes jsonPrimitive throw.
			JsonHelper.getArray(json, "views")?.forEach {
				val view = it.jsonPrimitive.content
				viewJsonList.add(view)
			}

			return ShowcaseLandscapeModel().apply {
				this.id = id
				this.name = name
				this.version = version
				this.isPremium = isPremium
				this.isWithWater = JsonHelper.getBoolean(json, "isWithWater", false)
				this.downloads = downloads
				this.views = viewJsonList.toTypedArray()
			}
		}
	}

	/**
	 * Linear scan with exact string equality; an empty views array always gives false.
	 */
	fun hasView(viewId: String): Boolean {
		for (view in views) {
			if (view == viewId) return true
		}
		return false
	}

}
