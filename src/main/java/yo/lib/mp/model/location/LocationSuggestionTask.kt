package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonArray
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonHelper

/**
 * Searches the location server for places whose names match [filter]; [items] holds the answer.
 */
class LocationSuggestionTask(val filter: String) : JsonDownloadTask(LocationSuggestionTaskKt.buildUrl(filter)) {
    /**
     * A place found: its location id, name and full name ("Paris, Ile-de-France, France").
     */
    class Item(val locationId: String, val name: String, val value: String)

    var items: List<Item> = emptyList()
        private set

    override fun doJsonComplete() {
        val array = json as? JsonArray ?: return
        items = array.map { element ->
            Item(
                LocationId.normalizeId(checkNotNull(JsonHelper.getString(element, "geoname_id"))),
                JsonHelper.getString(element, "name") ?: "",
                JsonHelper.getString(element, "value") ?: "",
            )
        }
    }
}
