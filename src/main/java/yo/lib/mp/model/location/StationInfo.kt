/*
 * Describes one weather station: its id, name, type, position and distance, with setters that
 * check the calling thread through the inherited assertThread. readJson fills an instance from a
 * JSON object, and writeJson puts the same keys back into a map. fromJson builds a fresh instance
 * and returns null when the id is missing. The companion helpers strip leading Aeris prefixes, and
 * both cleanId and the name read from JSON pass through them.
 */
package yo.lib.mp.model.location

import reporting.ErrorReporter
import earth.EarthPosition
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadProtectedObject

/**
 * Serializable description of a weather station.
 * "metar" is used as a default type.
 */
class StationInfo private constructor(threadController: ThreadController?) : ThreadProtectedObject(threadController) {
    var earthPosition: EarthPosition? = null
        set(value) {
            assertThread()
            field = value
        }

    /**
     * Distance, km. `Float.NaN` if value was not set.
     */
    var distanceKm = Float.NaN
        /**
         * Sets distance, km.
         */
        set(value) {
            assertThread()
            field = value
        }

    /**
     * Station id. An empty string marks a free station.
     */
    var id: String? = null
        /** Sets station id, dropping the deprecated PWS prefix if present. */
        set(value) {
            assertThread()
            // The field is cleared first so that assigning null leaves the id null.
            field = null
            value?.let {
                var id = it
                if (id.indexOf(DEPRECATED_PWS_PREFIX) != -1) {
                    id = id.substring(DEPRECATED_PWS_PREFIX.length)
                }
                field = id
            }
        }

    /**
     * User friendly name
     */
    var name: String? = null
        /**
         * Sets station name
         */
        set(value) {
            assertThread()
            field = value
        }

    /**
     * Station type, e.g. [TYPE_METAR], [TYPE_MADIS], [TYPE_PWS], never <code>null</code>.
     * [TYPE_METAR] is default.
     */
    var type: String = TYPE_METAR

    /** Returns id after applying [simplifyId] */
    val simpleId: String?
        get() = cleanId


    /**
     * This is null when id is null; otherwise it is the id with Aeris prefixes removed, e.g.
     * "PWS_KX12" gives "KX12".
     */
    val cleanId: String?
        get() = id?.let { simplifyId(it) }

    /**
     * The copy shares this object's thread controller, and the position is copied through
     * EarthPosition.copy rather than shared.
     */
    fun copy(): StationInfo {
        val result = StationInfo(threadController)
        result.id = this.id
        result.name = this.name
        result.type = this.type
        result.earthPosition = earthPosition?.copy()
        return result
    }

    /**
     * Returns `true` if station id is contained in [FREE_PWS_LIST]
     */
    val isFree: Boolean
        get() {
            assertThread()
            // Throws when id is null.
            return FREE_PWS_LIST.contains(checkNotNull(id))
        }

    val isPws: Boolean
        get() {
            assertThread()
            // Both pws and madis count as personal stations; metar and any other type do not.
            return type == TYPE_PWS || type == TYPE_MADIS
        }

    fun readJson(json: JsonObject?): Boolean {
        assertThread()
        if (json == null) return false
        val station = this
        val id = JsonHelper.getString(json, "id")
        // A missing id is reported with the full JSON attached, and the method returns false
        // before any field changes.
        if (id == null) {
            ErrorReporter.setCustomKey("json", JsonHelper.stringify(json))
            ErrorReporter.logException(IllegalArgumentException("id is null"))
            return false
        }
        station.id = id
        // A missing type falls back to metar, the same as the field default.
        station.type = JsonHelper.getString(json, "type") ?: TYPE_METAR
        val name = JsonHelper.getString(json, "name")
        station.name = name?.let { simplifyName(it) }
        val latitude = JsonHelper.getFloat(json, "latitude")
        val longitude = JsonHelper.getFloat(json, "longitude")
        // The position is set only when both coordinates read as numbers; otherwise any earlier
        // position is kept.
        if (!latitude.isNaN() && !longitude.isNaN()) {
            station.earthPosition = EarthPosition(latitude, longitude)
        }
        station.distanceKm = JsonHelper.getFloat(json, "distance")
        return true
    }

    override fun toString(): String {
        return "id=$id, name=$name"
    }

    fun writeJson(json: MutableMap<String, JsonElement>) {
        assertThread()
        JsonHelper.putString(json, "id", this.id)
        JsonHelper.putString(json, "name", this.name)
        JsonHelper.putString(json, "type", this.type)
        earthPosition?.let {
            // Coordinates are written as strings, while distance is written through putFloat.
            JsonHelper.putString(json, "latitude", it.latitude.toString())
            JsonHelper.putString(json, "longitude", it.longitude.toString())
        }
        JsonHelper.putFloat(json, "distance", distanceKm)
    }

    companion object {
        const val TYPE_METAR: String = "metar"
        const val TYPE_MADIS: String = "madis"
        const val TYPE_PWS: String = "pws"
        private const val FREE_PWS_LIST = ""
        const val DEPRECATED_PWS_PREFIX = "pws:"
        const val AERIS_PWS_PREFIX = "PWS_"
        const val AERIS_MID_PREFIX = "MID_"

        @JvmStatic
        fun fromJson(json: JsonObject?): StationInfo? {
            val result = StationInfo(null)
            val ok = result.readJson(json)
            // Returns null for a null object or a missing id.
            return if(ok) result else null
        }

        fun simplifyId(input: String): String {
            return stripAerisPrefix(input)
        }

        fun simplifyName(input: String): String {
            return stripAerisPrefix(input)
        }

        fun stripAerisPrefix(input: String): String {
            var n = input
            // Matching ignores case, but removal keeps the rest of the text as written: "pws_ab"
            // gives "ab".
            if (n.uppercase().indexOf(AERIS_PWS_PREFIX) == 0) {
                n = n.substring(AERIS_PWS_PREFIX.length)
            }
            // This check runs after the PWS strip, so "PWS_MID_7" loses both prefixes and becomes
            // "7".
            if (n.uppercase().indexOf(AERIS_MID_PREFIX) == 0) {
                n = n.substring(AERIS_MID_PREFIX.length)
            }
            return n
        }
    }
}
