/*
 * Describes one entry of the capabilities list: an id, a title, its time steps and its extent,
 * parsed together so a returned instance has every lateinit field set.
 */
package yo.lib.mp.model.radar

import kotlin.jvm.JvmField
import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonHelper

class ImageData {

	@JvmField var id = 0
	lateinit var title: String
	lateinit var times: TimesData
	lateinit var extent: Extent

	companion object {

		fun parseJson(json: JsonElement): ImageData? {
			// A missing id becomes 0, which matches none of the CapabilitiesData ID_ constants.
			val id = JsonHelper.getInt(json, "id", 0)
			val title = JsonHelper.getString(json, "title") ?: return null
			val timesJson = JsonHelper.getByPath(json, "times") ?: return null
			val times = TimesData.parseJson(timesJson) ?: return null
			val extentJson = JsonHelper.getByPath(json, "extent") ?: return null
			val extent = Extent.parseJson(extentJson)
			val result = ImageData()
			result.id = id
			result.title = title
			result.times = times
			result.extent = extent
			return result
		}
	}
}
