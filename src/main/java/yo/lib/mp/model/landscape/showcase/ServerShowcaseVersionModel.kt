/*
 * Reads only the versionTimestamp string from a JSON element into a small mutable holder, ignoring
 * every other key.
 */
package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonHelper

class ServerShowcaseVersionModel {
	var versionTimestamp: String? = null

	companion object {
		fun fromJson(json: JsonElement): ServerShowcaseVersionModel {
			val versionTimestamp = JsonHelper.getString(json, "versionTimestamp")
			return ServerShowcaseVersionModel().apply {
				this.versionTimestamp = versionTimestamp
			}
		}
	}
}
