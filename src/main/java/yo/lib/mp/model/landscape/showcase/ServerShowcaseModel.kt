/*
 * Parses the server showcase JSON into its version stamp, its declared total group count and its
 * parsed groups, and can index those groups by id.
 */
package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonHelper
import java.util.HashMap

class ServerShowcaseModel {
	var versionTimestamp: String? = null
	var totalGroupCount = 0
	lateinit var groups: List<ServerGroupModel>

	companion object {
		fun fromJson(json: JsonElement): ServerShowcaseModel {
			val versionTimestamp = JsonHelper.getString(json, "versionTimestamp")
			val totalGroupCount = JsonHelper.getInt(json, "totalGroupCount", 0)
			val groupJsonList = JsonHelper.getArray(json, "groups")
			val groupList = mutableListOf<ServerGroupModel>()
			// A missing groups array leaves groups empty, so totalGroupCount can differ from
			// groups.size.
			groupJsonList?.forEach { groupJson ->
				groupList.add(ServerGroupModel.fromJson(groupJson))
			}
			return ServerShowcaseModel().apply {
				this.versionTimestamp = versionTimestamp
				this.totalGroupCount = totalGroupCount
				this.groups = groupList
			}
		}
	}

	/**
	 * Builds a fresh map on each call. Groups sharing an id keep the later one, so groups parsed
	 * without an id collapse onto the single key -1.
	 */
	fun groupMap(): Map<Long, ServerGroupModel> {
		val map = HashMap<Long, ServerGroupModel>()
		for (i in 0 until groups.count()) {
			val group = groups[i]
			map[group.id] = group
		}
		return map
	}

}
