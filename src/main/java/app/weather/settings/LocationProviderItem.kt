/*
 * Abstract list entry for a location weather provider, keeping its id, an optional custom name and
 * an optional click handler. The display name is stored in the inherited description field, and
 * getName reads it back.
 */
package app.weather.settings

abstract class LocationProviderItem (
    type: ItemType,
    private val id: String,
    name: String,
    private var customName: String?,
    ): ListItem(type){

    private var station: ItemClickHandler? = null

    init {
        description = name
    }
    fun getProviderId(): String {
        return id
    }

    fun getName(): String {
        // Returns "" when description is null, so callers never get a null name.
        return description?.toString() ?: ""
    }

    fun getCustomName(): String? {
        return customName
    }

    fun getWeather(): ItemClickHandler? {
        return station
    }

    fun setCustomName(customName: String?) {
        this.customName = customName
    }

    fun setWeather(station: ItemClickHandler?) {
        this.station = station
    }

    override fun toString(): String {
        return super.toString() + ", id=" + id + ", type=" + type + ", name=" + getName() + ", w=" + station;
    }


}
