/*
 * Keeps the default landscape id and picks the landscape for each location, persisting the default
 * and the random-landscape state as one JSON object. findLandscapeIdForLocationId combines the
 * city's own landscape, the geo-location landscape and the default. resolveLandscapeId then turns
 * "#random" into the random controller's current id. setDefaultLandscapeId activates a deferred
 * action that runs validate() and then save(), and it dispatches onChange.
 */
package yo.lib.mp.model

import build.BuildFlags
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.thread.DeferredAction
import core.Platform
import yo.lib.mp.model.landscape.AndroidRandomLandscapeController
import yo.lib.mp.model.landscape.LandscapeRepository
import yo.lib.mp.model.landscape.RandomLandscapeController
import yo.lib.mp.model.location.LocationInfoCache

class LandscapeManager {
    /**
     * Stays null until readJson or setDefaultLandscapeId assigns it; getDefaultLandscapeId then
     * falls back to the built-in village id.
     */
    private var _defaultLandscapeId: String? = null
    val onChange = Signal()
    var randomController: RandomLandscapeController = AndroidRandomLandscapeController(this)
    /**
     * When this deferred action runs, it calls validate() and so save(). invalidate() activates it
     * and apply() forwards to its invalidate(), so saving happens through this action rather than
     * at once.
     */
    private val validateAction = DeferredAction({ validate() }, "LandscapeManager")

    /**
     * Gathers the state through writeJson, which covers "defaultId" and whatever the random
     * controller adds. It then hands the stringified object to a repository write task.
     */
    private fun save() {
        val json = HashMap<String, JsonElement>()
        writeJson(json)
        var s = JsonHelper.stringify(JsonObject(json))
        LandscapeRepository.WriteOptionsJsonTask(s).start()
    }

    internal fun validate() {
        save()
    }

    fun apply() {
        validateAction.invalidate()
    }

    /**
     * Finds landscape id to be used with the given location id.
     * If nothing found, returns default landscape id
     */
    fun findLandscapeIdForLocationId(locationId: String): String {
        Platform.get().checkThread()
        val locationManager = YoModel.locationManager
        val cityId = locationManager.resolveCityIdOrNull(locationId)
        val cityLocationInfo = LocationInfoCache.getOrNull(cityId)
        // If the city has no cached info, the default id is returned at once, so the geo and
        // "#home" rules below are skipped.
        if (cityLocationInfo == null) return getDefaultLandscapeId()
        var cityLandscapeId = cityLocationInfo.findLandscapeId()
        val locationInfo = locationManager.getGeoLocationInfo()
        var geoLandscapeId = locationInfo.landscapeId
        val forHome = locationId == "#home" && locationManager.isGeoLocationEnabled()
        // "#global" marks a city with no landscape of its own, so the default is used, or the geo
        // landscape when the geo location resolves to the same city.
        var forCity = cityLandscapeId == "#global"
        var landscapeId: String?
        if (forCity) {
            landscapeId = getDefaultLandscapeId()
            // the geo landscape is used when the city is the geo location's city
            if (locationManager.isGeoLocationEnabled() && geoLandscapeId != null && cityId == locationManager.resolveCityIdOrNull(locationInfo.locationId)) {
                landscapeId = geoLandscapeId
            }
        } else {
            landscapeId = cityLandscapeId
        }
        // Example for "#home" with geo enabled, geo landscape "g" and city landscape "c". If
        // landscapeOverridesLocation is false, "c" is kept. If it is true, or the city was
        // "#global", "g" wins. In compact builds "g" always wins, or the default when there is no
        // "g".
        if (forHome) {
            if (BuildFlags.isCompactExp()) {
                landscapeId = geoLandscapeId ?: getDefaultLandscapeId()
            } else {
                if (geoLandscapeId != null) {
                    if (!locationInfo.landscapeOverridesLocation && landscapeId != null && !forCity) {
                        // location landscape overrides geo landscape
                    } else {
                        // geo landscape overrides location landscape
                        landscapeId = geoLandscapeId
                    }
                }
            }
        }
        // cityLandscapeId can be null, so this fallback keeps the non-null return type.
        if (landscapeId == null) landscapeId = getDefaultLandscapeId()
        return landscapeId
    }

    fun getDefaultLandscapeId(): String {
        return _defaultLandscapeId ?: "com.yowindow.village"
    }


    fun getSelectedLandscapeId(): String {
        val locationManager = YoModel.locationManager
        return findLandscapeIdForLocationId(locationManager.getSelectedId())
    }

    fun invalidate() {
        validateAction.activate()
    }

    fun readJson() {
        // If getString yields null, the default falls back to the built-in id.
        _defaultLandscapeId = JsonHelper.getString(YoModel.landscapeRepo.optionsJson, "defaultId")
        randomController.readJson()
    }

    /**
     * Resolves landscape ID and returns concrete ID.
     * "#random", for example is resolved to current random landscape id
     * @param abstractLandscapeId - landscape ID to resolve.
     * @return the same or different ID equivalent.
     */
    fun resolveLandscapeId(abstractLandscapeId: String): String {
        Platform.get().checkThread()
        // Only "#random" is mapped; any other id, including "#global", is returned unchanged.
        return when (abstractLandscapeId) {
            "#random" -> randomController.getCurrentId()
            else -> abstractLandscapeId
        }
    }

    fun resolveLandscapeIdForLocationId(locationId: String): String {
        Platform.get().checkThread()
        val landscapeId = findLandscapeIdForLocationId(locationId)
        return resolveLandscapeId(landscapeId)
    }

    fun resolveLandscapeIdOrNull(id: String?): String? {
        Platform.get().checkThread()
        return when (id) {
            null -> null
            else -> resolveLandscapeId(id)
        }
    }

    fun resolveSelectedLandscapeId(): String {
        return resolveLandscapeId(getSelectedLandscapeId())
    }

    fun setDefaultLandscapeId(value: String) {
        // Setting the same value again neither schedules a save nor dispatches onChange.
        if (_defaultLandscapeId == value) return
        _defaultLandscapeId = value
        invalidate()
        onChange.dispatch()
    }

    fun start() {
        Platform.get().checkThread()
        randomController.start()
    }

    fun writeJson(map: HashMap<String, JsonElement>) {
        JsonHelper.putString(map, "defaultId", _defaultLandscapeId)
        randomController.writeJson(map)
    }

}
