/*
 * Describes what LocationInfoLoadTask fetches: either a location id, resolved through the location
 * manager, or a latitude and longitude pair, together with background, forced-refresh and
 * client-item settings that end up as URL parameters.
 */
package yo.lib.mp.model.location

import core.Log
import yo.lib.mp.model.YoModel

class LocationInfoRequest {
    var id: String? = null

    /**
     * Only printed by toString when there is neither an id nor any coordinates.
     */
    private var isValid = false

    var isForceUpdate = false

    @JvmField
    var isBackground = false

    @JvmField
    var clientItem: String? = null

    var latitude = Float.NaN
        private set

    var longitude = Float.NaN
        private set

    init {
        isValid = true
    }

    /**
     * The abstract id is resolved by the location manager before use. A resolved "#home" throws,
     * so callers must pass ids that resolve to a concrete location.
     */
    constructor(abstractId: String) {
        this.id = YoModel.locationManager.resolveId(abstractId)
        // Strips the "gn " prefix from the resolved id
        val id = id
        if (id != null && id.indexOf("gn ") == 0) {
            this.id = id.substring(3)
        }
        if (this.id == "#home") throw RuntimeException("Unexpected locationId: ${this.id}")
    }

    constructor(latitude: Float, longitude: Float) {
        this.latitude = latitude
        this.longitude = longitude
    }

    /**
     * Both values must be set; NaN in either means the request has no coordinates.
     */
    fun haveCoordinates(): Boolean {
        return !latitude.isNaN() && !longitude.isNaN()
    }

    fun requireId(): String {
        return checkNotNull(id)
    }

    /**
     * NaN input is ignored with a warning, and the previous coordinates are kept.
     */
    fun setCoordinates(latitude: Float, longitude: Float) {
        if (!latitude.isNaN() && !longitude.isNaN()) {
            this.latitude = latitude
            this.longitude = longitude
            isValid = true
            return
        } else {
            Log.warning("setCoordinates(), unexpected params, lat=" + latitude + ", lon=" + longitude)
        }
    }

    /**
     * An id takes precedence over coordinates. When both coordinates are NaN, only the validity
     * flag is printed, for example valid=true.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        val id = id
        if (id != null) {
            sb.append("id=\"").append(id).append("\"")
            return sb.toString()
        }
        if (latitude.isNaN() && longitude.isNaN()) sb.append("valid=").append(isValid)
        else {
            sb.append("lat=").append(latitude).append(", lon=").append(longitude)
        }
        return sb.toString()
    }

    companion object {

        const val AUTO = "auto"
    }
}
