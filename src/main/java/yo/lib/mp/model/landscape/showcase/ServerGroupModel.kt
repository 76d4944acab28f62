/*
 * Parses one server group, together with its landscapes, from JSON into a mutable holder.
 */
package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonHelper

class ServerGroupModel {
	var id = 0L
	var isPremium = false
	@JvmField
	var name = ""
	@JvmField
	var landscapes: List<ShowcaseLandscapeModel> = emptyList()

	companion object {
		fun fromJson(json: JsonElement): ServerGroupModel {
			// A missing id yields -1, unlike the field default of 0. A missing landscapes array
			// yields an empty list rather than failing.
			val id = JsonHelper.getLong(json, "id", -1)
			val isPremium = JsonHelper.getBoolean(json, "isPremium", false)
			val name = JsonHelper.getStringOr(json, "name", "")
			val landscapeJsonList = JsonHelper.getArray(json, "landscapes")
			val landscapes = mutableListOf<ShowcaseLandscapeModel>()
			landscapeJsonList?.forEach { landscapeJson ->
				landscapes.add(ShowcaseLandscapeModel.fromJson(landscapeJson))
			}
			return ServerGroupModel().apply {
				this.id = id
				this.isPremium = isPremium
				this.name = name
				this.landscapes = landscapes
			}
		}
	}

}
