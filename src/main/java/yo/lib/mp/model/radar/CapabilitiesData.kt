/*
 * Parses the capabilities response into a list of ImageData and looks up an entry by its id, which
 * the ID_ constants below name.
 */
package yo.lib.mp.model.radar

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonHelper

class CapabilitiesData {
	var images: List<ImageData>? = null

	/**
	 * Linear scan that returns the first image with a matching id, or null when images was never
	 * set or nothing matches.
	 */
	fun getImageData(capabilitiesId: Int): ImageData? {
		val t = images
		if (t == null) return null
		for (image in t) {
			if (image.id == capabilitiesId) return image
		}
		return null
	}

	companion object {

		const val ID_GLOBAL_PRECIP_FORECAST = 1
		const val ID_EUROPE_RADAR_AND_PRECIP_FORECAST = 5
		const val ID_NORTH_AMERICA_RADAR_AND_PRECIP_FORECAST = 10
		const val ID_EASTERN_ASIA_RADAR_AND_EXTRAPOLATION = 20
		const val ID_AUSTRALIA_RADAR_AND_PRECIP_FORECAST = 21
		const val ID_GLOBAL_PRECIP_FORECAST_15MIN = 22

		fun parseJson(json: JsonElement): CapabilitiesData? {
			val images = JsonHelper.getArray(json, "images") ?: return null
			val list = ArrayList<ImageData>()
			// Malformed entries are skipped, so only a missing images array makes the whole parse
			// fail.
			for (imageJson in images) {
				val imageData = ImageData.parseJson(imageJson) ?: continue
				list.add(imageData)
			}
			val result = CapabilitiesData()
			result.images = list
			return result
		}
	}
}
