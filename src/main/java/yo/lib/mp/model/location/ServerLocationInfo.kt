package yo.lib.mp.model.location

import earth.EarthPosition
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.thread.ThreadProtectedObject
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.location.climate.SeasonMap

/**
 * A location as the location server describes it (the "l" node of a world answer, stored as the
 * "server" node of a location): id, name, path of geonames ids, position, time zone
 * ("e_time_zone", "+h:mm"), season map, providers, its landscapes, and for a district its city.
 */
class ServerLocationInfo() : ThreadProtectedObject() {
    /**
     * A landscape the server offers for the location; items are equal when their ids are.
     */
    class LandscapeItem(private val shortId: String?, val name: String?, val version: Int) {
        private var isNew = false
        private var isReloadRequired = false

        fun getShortId(): String? = shortId

        fun setNew(value: Boolean) {
            isNew = value
        }

        fun isNew(): Boolean = isNew

        fun setReloadRequired(value: Boolean) {
            isReloadRequired = value
        }

        fun isReloadRequired(): Boolean = isReloadRequired

        override fun equals(other: Any?): Boolean = other is LandscapeItem && other.shortId == shortId

        override fun hashCode(): Int = shortId?.hashCode() ?: 0
    }

    private var node: JsonObject? = null

    var id: String = ""
        private set

    var name: String = ""
        private set

    var path: String = ""
        private set

    var earthPosition = EarthPosition(0.0, 0.0)
        private set

    /**
     * Hours from GMT; NaN when unknown.
     */
    var timeZone: Float = Float.NaN
        private set

    var digest: String? = null
        private set

    /**
     * The city of a district; null for a city.
     */
    var cityId: String? = null
        private set

    var cityDigest: String? = null
        private set

    var featureCode: String? = null
        private set

    var seasonMap = SeasonMap(null)
        private set

    var landscapeItems: Array<LandscapeItem>? = null
        private set

    private var currentProviderId: String? = null
    private var forecastProviderId: String? = null

    val isDistrict: Boolean get() = cityId != null

    constructor(node: JsonObject?) : this() {
        if (node != null) readServerNode(node)
    }

    fun requireCityId(): String = checkNotNull(cityId)

    fun getProviderId(requestId: String): String? {
        return when (requestId) {
            "current" -> currentProviderId
            "forecast" -> forecastProviderId
            else -> null
        }
    }

    /**
     * The first landscape the server offers, as a landscape id.
     */
    fun findLandscapeId(): String? {
        val shortId = landscapeItems?.firstOrNull()?.getShortId() ?: return null
        return LandscapeServer.resolvePhotoLandscapeId(shortId)
    }

    /**
     * False when the node has no id.
     */
    fun readJson(node: JsonObject?): Boolean {
        if (node == null || JsonHelper.getString(node, "id") == null) return false
        readServerNode(node)
        return true
    }

    fun readServerNode(node: JsonObject?) {
        this.node = node
        id = LocationId.normalizeId(checkNotNull(JsonHelper.getString(node, "id")))
        name = JsonHelper.getString(node, "name") ?: ""
        path = JsonHelper.getString(node, "path") ?: ""
        val latitude = JsonHelper.getString(node, "latitude")?.toDoubleOrNull() ?: 0.0
        val longitude = JsonHelper.getString(node, "longitude")?.toDoubleOrNull() ?: 0.0
        earthPosition = EarthPosition(latitude, longitude)
        timeZone = parseTimeZone(JsonHelper.getString(node, "e_time_zone"))
        digest = JsonHelper.getString(node, "e_digest")
        cityId = LocationId.normalizeIdOrNull(JsonHelper.getString(node, "city"))
        cityDigest = JsonHelper.getString(node, "e_city_digest")
        featureCode = JsonHelper.getString(node, "feature_code")
        seasonMap = SeasonMap(JsonHelper.getString(node, "season_map"))
        currentProviderId = JsonHelper.getString(node, "currentProviderId")
        forecastProviderId = JsonHelper.getString(node, "forecastProviderId")
        val items = JsonHelper.getArray(JsonHelper.getObject(node, "landscapes"), "l")
        landscapeItems = items?.map { element ->
            LandscapeItem(
                JsonHelper.getString(element, "id"),
                JsonHelper.getString(element, "name"),
                JsonHelper.getString(element, "v")?.toIntOrNull() ?: 0,
            )
        }?.toTypedArray()
    }

    /**
     * Writes the node as the server gave it, so reading it back gives the same info.
     */
    fun writeJson(map: MutableMap<String, JsonElement>) {
        val node = node ?: return
        map.putAll(node)
    }

    fun setContent(p: ServerLocationInfo) {
        readServerNode(p.node)
    }

    fun toJsonString(): String = JsonHelper.stringify(node ?: JsonObject(emptyMap()))

    companion object {
        /**
         * "01:00", "-5:00", "5:30" to hours; NaN when missing or unreadable.
         */
        fun parseTimeZone(text: String?): Float {
            if (text.isNullOrEmpty()) return Float.NaN
            val negative = text.startsWith("-")
            val parts = text.removePrefix("-").removePrefix("+").split(":")
            val hours = parts[0].toIntOrNull() ?: return Float.NaN
            val minutes = if (parts.size > 1) parts[1].toIntOrNull() ?: 0 else 0
            val value = hours + minutes / 60f
            return if (negative) -value else value
        }
    }

    /**
     * Forgets the digest, so the next load takes the info from the server again.
     */
    fun discardDigest() {
        digest = null
        node = node?.let { JsonObject(it - "e_digest") }
    }

    /**
     * The weather station the server reports the location's current weather from
     */
    val stationInfo: StationInfo?
        get() = StationInfo.fromJson(JsonHelper.getObject(node, "station"))
}
