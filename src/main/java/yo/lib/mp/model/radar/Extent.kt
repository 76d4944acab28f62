/*
 * Holds the geographic bounds and zoom range of one radar image, parsed from its extent JSON
 * object.
 */
package yo.lib.mp.model.radar

import kotlin.jvm.JvmField
import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonHelper

class Extent {
	@JvmField var minLat = 0.0
	@JvmField var maxLat = 0.0
	@JvmField var minLon = 0.0
	@JvmField var maxLon = 0.0
	@JvmField var minZoom = 0
	@JvmField var maxZoom = 0

	companion object {
		/**
		 * Unlike the other parsers here it never returns null, so ImageData rejects an image only
		 * when the extent object itself is absent.
		 */
		fun parseJson(json: JsonElement): Extent {
			val minLat = JsonHelper.getDouble(json, "minLat")
			val maxLat = JsonHelper.getDouble(json, "maxLat")
			val minLon = JsonHelper.getDouble(json, "minLon")
			val maxLon = JsonHelper.getDouble(json, "maxLon")
			// Missing zoom values default to 0, while the four coordinates are read with no
			// default.
			val minZoom = JsonHelper.getInt(json, "minZoom", 0)
			val maxZoom = JsonHelper.getInt(json, "maxZoom", 0)

			val result = Extent()
			result.minLat = minLat
			result.maxLat = maxLat
			result.minLon = minLon
			result.maxLon = maxLon
			result.minZoom = minZoom
			result.maxZoom = maxZoom
			return result
		}
	}
}
