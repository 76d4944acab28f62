/*
 * Holds the display state of one row in the location search list: its id and labels, item and
 * source types, selection, favorite and visibility flags, weather snapshot and time text, plus a
 * free-form entries list. It extends FlagsBase, whose focusable flag decides the title.
 */
package yo.location.ui.mp.search

import app.ui.FlagsBase
import app.weather.WeatherSnapshot

class LocationSearchItem(var locationId: String) : FlagsBase() {
    var label: String = ""
    var itemType: ItemType = ItemType.NONE
    var sourceType: ItemType = ItemType.NONE
    var displayName: String? = null
    var isSelected: Boolean = false
    var isFavorite: Boolean = false
    var isVisible: Boolean = false
    var isEditable: Boolean = false
    var note: String? = null
    var country: String? = null
    var isGeoBased: Boolean = false
    var location: WeatherSnapshot? = null
    var timeText: String? = null
    var isSuggestion: Boolean = false
    var entries: MutableList<Any?> = ArrayList<Any?>()

    override fun getTitle(): String? {
        // A focusable item reports the "#home" marker as its title; any other reports its location
        // id.
        return if (this.focusable) "#home" else this.locationId
    }

    override fun toString(): String {
        // Gives text such as "id1, Paris, isFav=true, isSug=false".
        return this.locationId + ", " + this.label + ", isFav=" + this.isFavorite + ", isSug=" + this.isSuggestion
    }

    enum class ItemType {
        NONE,
        TARGET,
        GEO_LOCATION,
        FAVORITE,
        AIRPORT,
        DRAG_HANDLE,
        RECENT
    }
}
