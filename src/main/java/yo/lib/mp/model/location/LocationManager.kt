/*
 * Keeps the app's location state: which location is selected, what "#home" currently resolves to
 * (geolocation, a fixed home, an IP-detected location or a built-in default id), and an ordered
 * recents list with favorites kept at its front. Mutators record what changed in a
 * LocationManagerDelta obtained from requestDelta(), which also schedules a repository JSON write.
 * apply() then triggers the deferred validate(), which dispatches that delta through onChange and
 * clears it. requestDelta() insists on start() having run, so most mutators touch the delta only
 * when isStarted is true. Geolocation and IP-detection listeners feed new home locations in, and
 * the weather helpers resolve ids and provider ids before building WeatherRequest objects or
 * searching the weather cache.
 */
package yo.lib.mp.model.location

import core.DebugFlags
import core.Log
import core.Platform
import build.BuildFlags
import device.LocationPermission
import startup.AppInit
import json.JsonConverter
import kotlinx.serialization.json.JsonArray
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventType
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.DeferredAction
import app.services.CrashlyticsFacade
import app.time.GuideTimer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.geo.GeoLocationInfo
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

/**
 * should not be accessed on background threads
 */
class LocationManager {
    /**
     * Per-id entry in recentLocationMap; its only state is the favorite flag, which decides where
     * the id may sit in recentLocations.
     */
    class RecentLocation(var isFavorite: Boolean = false) {

    }

    /**
     * Persistence helper constructed with this manager; requestDelta() asks it to schedule a JSON
     * write, and start() and setFixedHomeId() read its flags.
     */
    @JvmField
    val repository = LocationRepository(this)

    /**
     * Receives one Event per validate() run, carrying the LocationManagerDelta that accumulated
     * since the previous dispatch.
     */
    @JvmField
    var onChange = MotionSignal<Event>()
    var loadTask: LocationManagerLoadTask? = LocationManagerLoadTask(this)
    /**
     * Currently selected id, which may be the alias "#home" rather than a real location id; change
     * it through selectLocation() so the selection delta is recorded.
     */
    @JvmField internal var selectedId: String = "#home"
    /**
     * Ordered recent ids; the insertion code keeps favorites first and non-favorites after them,
     * and every id here should also be a key of recentLocationMap.
     */
    var recentLocations = ArrayList<String>()
        get() {
            assertThread()
            return field
        }
    /**
     * Favorite flag per recent id; the add, remove and clear paths update it together with
     * recentLocations.
     */
    @JvmField internal val recentLocationMap = HashMap<String, RecentLocation>()
    /**
     * Pending change set; null means nothing changed since the last validate(). It is created
     * lazily by requestDelta() and reset to null by validate().
     */
    @JvmField internal var delta: LocationManagerDelta? = null
    /**
     * Set to true at the top of start(); requestDelta() checks it, so delta updates are skipped
     * until then.
     */
    var isStarted = false

    /**
     * Dispatched once with a null payload at the end of start().
     */
    @JvmField
    var onStart = MotionSignal<Event?>()
    /**
     * Home chosen by the user or by the first geolocation fix; when set it wins over IP detection
     * in resolveId(), but an enabled geolocation with a known id still comes first.
     */
    @JvmField internal var fixedHomeId: String? = null
    /**
     * User toggle for geolocation; it counts only together with isGeoLocationAvailable(), see
     * isGeoLocationEnabled().
     */
    @JvmField internal var isGeoLocationOn = false
    /**
     * Whether the geolocation listeners are attached; updateGeoLocationWatching() compares it with
     * isGeoLocationEnabled() so that listeners are added or removed only once.
     */
    private var isMonitoringGeoLocation = false
    @JvmField internal val geoLocationMonitor = GeoLocationMonitor(this)

    /**
     * Distance limit, compared in meters, that a visited geo-location may be from the current
     * geolocation to supply transient weather in deepFindBestTransientWeatherRecord().
     */
    private var transientWeatherRadiusMeters = 15000L

    /**
     * Latest geolocation result; its locationId is what resolveId("#home") returns when
     * geolocation is enabled.
     */
    @JvmField internal val geoLocationInfo = GeoLocationInfo()

    /**
     * Started in start() and stopped in dispose().
     */
    var liveTimer = GuideTimer(60000L)
        get() {
            assertThread()
            return field
        }

    /**
     * Attached to geoLocationMonitor only while geolocation is monitored; it turns the first fix
     * into the fixed home when none exists.
     */
    private val onLastGeoLocationChange: ObjectEventListener<Any?>

    private val onGeoLocationInfoChange: ObjectEventListener<EventType>

    private val onIpLocationDetectFinish: ObjectEventListener<TaskEvent>

    /**
     * Running IP-detection task, or null; set by startIpLocationDetectTask() and cleared on a
     * successful result or in dispose().
     */
    var ipLocationDetectTask: LocationInfoLoadTask? = null
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            field = value
        }

    /**
     * Result of IP detection; once set, startIpLocationDetectTask() refuses to run again, and
     * resolveId() uses it as a home fallback.
     */
    var ipLocationInfo: IpLocationInfo? = null
        get() {
            assertThread()
            return field
        }
    /**
     * Replaceable through setGeoInfoDownloader(); dispose() releases whichever instance is
     * current.
     */
    @JvmField internal var geoInfoDownloader: GeoLocationInfoDownloader = SimpleGeoLocationInfoDownloader()
    private var infoDownloader: LocationInfoDownloader = SimpleLocationInfoDownloader()

    /**
     * Builds the three listeners; they are only attached later, by updateGeoLocationWatching() and
     * startIpLocationDetectTask().
     */
    init {
        assertThread()

        onLastGeoLocationChange = object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                Log.i("LocationManager.onLastGeoLocationChange(), this.fixedHomeId=${getFixedHomeId()}, isGeoLocationEnabled=${isGeoLocationEnabled()}")
                assertThread()
                // With no fixed home yet, the geolocated place becomes the home.
                // LocationInfoCache.get() is used, so its info must already be cached when
                // geoLocationInfo reports a locationId.
                if (getFixedHomeId() == null) {
                    val info = LocationInfoCache.get(geoLocationInfo.locationId ?: throw IllegalStateException("Required value was null."))
                    addFirstAutoDetectedLocation(info)
                    // addFirstAutoDetectedLocation() has already recorded the home change through
                    // setFixedHomeId() when started; these flags add the geolocation-specific
                    // part.
                    if (isStarted) {
                        requestDelta().home = true
                        requestDelta().lastGeoLocation = true
                    }
                }

                // An enabled geolocation makes "#home" resolve to the new fix, so home changes
                // even when a fixed home exists.
                if (isGeoLocationEnabled() && isStarted) {
                    requestDelta().home = true
                }

                // Schedules validate() so that the accumulated delta is dispatched.
                apply()
            }
        }

        onGeoLocationInfoChange = object : ObjectEventListener<EventType> {
            override fun onEvent(value: EventType) {
                // Only marks home as changed; nothing here calls apply(), so dispatch waits for a
                // later apply().
                requestDelta().home = true
            }
        }

        onIpLocationDetectFinish = object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                assertThread()
                val task = value.task as LocationInfoLoadTask
                // Cancelled or failed runs return early; only a successful result detaches this
                // listener and clears ipLocationDetectTask.
                if (task.isCancelled) {
                    return
                }
                if (task.error != null) {
                    Log.e("ipLocationDetect task error...\n" + task.error)
                    return
                }

                task.onFinishSignal.remove(this)
                ipLocationDetectTask = null

                val info = task.info ?: throw IllegalStateException("Required value was null.")
                val ipInfo = IpLocationInfo()
                // Only the server id of the detected place is kept in ipLocationInfo; the info
                // object is marked as auto-detected with the "#global" landscape before apply().
                ipInfo.locationId = info.serverInfo.id
                ipLocationInfo = ipInfo
                Log.i("ip location detected...\n" + info)
                info.landscapeId = "#global"
                info.isAutoDetected = true
                info.apply()

                // invalidate() flags the whole state as changed when started, and apply()
                // schedules its dispatch.
                invalidate()
                apply()
            }
        }
    }

    /**
     * Asks validateAction to run validate(); the DeferredAction decides when it runs, so several
     * apply() calls can lead to one dispatch.
     */
    fun apply() {
        validateAction.invalidate()
    }

    /**
     * Wraps validate(); requestDelta() calls its activate() and apply() calls its invalidate().
     */
    private val validateAction = DeferredAction(::validate, "LocationManager")


    private fun validate() {
        assertThread()
        // Waits while LocationInfoCache is loading, because home resolution needs cached infos; a
        // later apply() has to trigger validate() again.
        if (LocationInfoCache.isLoading) return
        val delta = delta
        if (delta === null) return
        // A home change updates the stored country code of the resolved home and the license user
        // origin; the resolved home must be present in LocationInfoCache, or this throws.
        if (delta.home) {
            val resolvedInfo = LocationInfoCache.getOrNull(YoModel.locationManager.resolveHomeId())
                ?: throw IllegalStateException("Home info missing")
            GeneralSettings.setLastHomeCountryCode(resolvedInfo.findCountryCode())
            YoModel.licenseManager.updateUserOrigin()
        }

        // The delta is detached before dispatch, so any requestDelta() call made by an onChange
        // listener starts a fresh delta for the next round.
        this.delta = null
        val e = Event(EventType.create(), delta)
        onChange.dispatch(e)
    }

    /**
     * Clears recent locations.
     */
    fun clear() {
        // Removes recents only; selection, home and LocationInfoCache entries stay as they are.
        clearRecents()
    }

    fun clearRecents() {
        assertThread()
        recentLocations.clear()
        recentLocationMap.clear()
        // Flags everything as changed only when started; nothing is dispatched until apply().
        invalidate()
    }

    /**
     * Add recent in a recents list.
     *
     * <p>
     * Delta property is set, but validation is not requested. Caller is responsible for that.
     *
     * @param id gn id
     */
    fun addRecent(id: String) {
        assertThread()
        Log.d(LOG_TAG, "addRecent: $id")
        // Requires the "gn:" prefix; ids without it fail the check and throw
        // IllegalStateException.
        validateLocationId(id)

        var favoritesFirstPos = 0
        // A favorite already in the list keeps its place, and the method returns without changes;
        // a non-favorite is taken out so that it can be reinserted at the top of the
        // non-favorites.
        var exist = recentLocationMap.containsKey(id)
        if (exist) {
            val recentLocation = recentLocationMap[id] ?: throw IllegalStateException("Required value was null.")
            if (recentLocation.isFavorite) return
            recentLocations.remove(id)
        }

        // Scans backward for the last favorite. With [F1, F2, A, B] where F1 and F2 are favorites,
        // previous() returns F2 at index 1 and leaves nextIndex() at 1, so the id goes to index 2,
        // just after the favorites; with no favorites it goes to index 0.
        val i = recentLocations.listIterator(recentLocations.size) // start at the end

        var recentLocation: RecentLocation
        while (i.hasPrevious()) {
            val locationId = i.previous()
            recentLocation = recentLocationMap[locationId] ?: continue
            if (!recentLocation.isFavorite) continue
            favoritesFirstPos = i.nextIndex() + 1 // Note: next() is backward direction
            break
        }

        if (DebugFlags.checksEnabled && recentLocations.contains(id)) {
            throw IllegalStateException("Duplicate location id=" + id)
        }

        if (!recentLocations.contains(id)) {
            recentLocations.add(favoritesFirstPos, id)
        }

        // A new id gets a non-favorite map entry; an existing non-favorite keeps its entry object.
        if (!exist) {
            recentLocationMap[id] = RecentLocation()
        }

        if (DebugFlags.checksEnabled && (!recentLocations.contains(id) || !recentLocationMap.containsKey(id))) {
            throw IllegalStateException("Inconsistent recent location collection state")
        }

        // Only the recents flag is set; the caller must call apply() for onChange to fire.
        if (isStarted) {
            requestDelta().recents = true
        }
    }

    fun addRecentAndPurgeOld(id: String) {
        assertThread()
        // "#home" is an alias, not a storable id: with checks enabled this throws, otherwise it is
        // reported to CrashlyticsFacade and the call is ignored.
        if ("#home" == id) {
            val exception = IllegalStateException("Home location not allowed in recents")
            if (DebugFlags.checksEnabled) {
                throw exception
            }
            CrashlyticsFacade.recordException(exception)
            return
        }

        addRecent(id)
        purgeOldRecents()
    }

    /**
     * Drops ids from the tail until at most MAX_RECENT_LOCATIONS_COUNT (70) remain. Since inserts
     * keep favorites first, a favorite at the tail means no non-favorite is left to drop, so the
     * loop stops and the list may stay above 70.
     */
    private fun purgeOldRecents() {
        assertThread()

        while (recentLocations.size > MAX_RECENT_LOCATIONS_COUNT) {
            var id = recentLocations[recentLocations.size - 1]
            // The cast throws if the tail id has no map entry.
            val recentLocation = recentLocationMap[id] as RecentLocation
            if (recentLocation.isFavorite) return  // Do not remove favorite locations
            recentLocations.removeAt(recentLocations.size - 1)
            recentLocationMap.remove(id)
            var duplicateOfAnotherId = false
            if (DebugFlags.checksEnabled) {
                duplicateOfAnotherId = recentLocations.contains(id)
            }
            if (duplicateOfAnotherId) {
                throw IllegalStateException("Duplicate location id $id")
            }
            Log.d(LOG_TAG, "removeOldRecents: removing $id")
        }
    }

    /**
     * Fills the empty recents list with the given ids.
     */
    fun addRecents(recents: List<String>, isFavorite: Boolean) {
        assertThread()
        Log.d(LOG_TAG, "addRecents: " + recents.size)

        // Only for initial filling: any existing recent, in the list or in the map, makes this
        // throw.
        if (!recentLocations.isEmpty() || !recentLocationMap.isEmpty()) throw IllegalStateException("Recents NOT empty")
        for (id in recents) {
            // Duplicates in the input throw only with checks enabled; otherwise the second
            // occurrence is skipped. An id already in the map but not in the list is reported and
            // skipped.
            if (recentLocations.contains(id)) {
                if (DebugFlags.checksEnabled) {
                    throw IllegalStateException("Duplicate location $id")
                }
            } else {
                if (recentLocationMap[id] != null) {
                    CrashlyticsFacade.setString("id", id)
                    CrashlyticsFacade.recordException(IllegalStateException("Location is already added"))
                } else {
                    recentLocations.add(id)
                    // Every id of one call gets the same favorite flag, and input order is kept,
                    // so a list of favorites followed by a list of non-favorites keeps favorites
                    // first only if the favorites call comes first.
                    recentLocationMap[id] = RecentLocation(isFavorite)
                }
            }
        }
        // Empty input changes nothing and requests no delta.
        if (!recents.isEmpty()) {
            invalidate()
        }
    }

    /**
     * Moves an existing recent to index 0; it records no delta, so the caller handles change
     * notification.
     */
    fun moveToTop(recentLocationId: String) {
        assertThread()
        check("#home" != recentLocationId)
        // "#home" is rejected first, so resolveId() here only normalizes the id.
        val locationId = resolveId(recentLocationId) ?: throw IllegalStateException("Required value was null.")
        if (!recentLocations.contains(locationId)) {
            throw IllegalStateException("Unknown location id=" + locationId)
        }

        if (!recentLocationMap.containsKey(locationId)) {
            throw IllegalStateException("Location id=" + locationId + " is not present in map")
        }

        if (recentLocations.isEmpty()) throw IllegalStateException("Recent location list is empty")
        val movedRecent = recentLocationMap[recentLocationId] ?: throw IllegalStateException("Required value was null.")
        val from = recentLocations.indexOf(locationId)
        Log.d(LOG_TAG, "moveToTop: " + recentLocationId + ", from=" + from)
        // Already at the top: nothing to move.
        if (from == 0) return

        // A favorite location may never be moved after non-favorite location
        val topId = recentLocations.first()
        val topRecent = recentLocationMap[topId] ?: throw IllegalStateException("Required value was null.")
        // Moving a non-favorite above a favorite top would break the favorites-first order, so it
        // throws instead.
        if (!movedRecent.isFavorite && topRecent.isFavorite) {
            throw IllegalStateException(
                "Invalid recent locations state: movedRecent.isFavorite=" + movedRecent.isFavorite +
                        ", topRecent.isFavorite=" + topRecent.isFavorite
            )
        }

        recentLocations.removeAt(from)
        recentLocations.add(0, recentLocationId)
    }

    /**
     * Marks the whole state as changed; before start() it does nothing, because requestDelta()
     * requires isStarted.
     */
    fun invalidate() {
        assertThread()
        if (isStarted) {
            requestDelta().all = true
        }
    }

    /**
     * Returns delta object or creates one if missing.
     */
    fun requestDelta(): LocationManagerDelta {
        // Activates the deferred validation before anything else and schedules a repository JSON
        // write on every call, even when the delta already exists; check(isStarted) throws
        // IllegalStateException before start().
        validateAction.activate()
        assertThread()
        check(isStarted)
        var result = delta
        if (result === null) {
            result = LocationManagerDelta()
            delta = result
        }
        repository.scheduleWriteJson()
        return result
    }

    /**
     * Selects and also adds the id to recents, see the two-argument overload.
     */
    fun selectLocation(id: String) {
        assertThread()
        selectLocation(id, false)
    }

    /**
     *
     * @param id Location id
     * @param skipRecentsUpdate When true, does NOT puts selected location to recent lst
     */
    fun selectLocation(id: String, skipRecentsUpdate: Boolean) {
        assertThread()
        Log.d(LOG_TAG, "selectLocation: id=$id, sr=$skipRecentsUpdate")
        // Selecting the current id again records nothing, not even a recents update.
        if (getSelectedId() == id) return
        // resolveId() returns non-null for every non-null id, so the recents branch depends in
        // practice on skipRecentsUpdate only.
        val locationId = resolveId(id)
        if (locationId != null && !skipRecentsUpdate) {
            check(locationId.startsWith("gn:")) { "gn missing, id=$locationId" }
            // For "#home" the resolved id passes the prefix check, but addRecentAndPurgeOld()
            // below rejects it again; with checks off it is reported here and then ignored there.
            if ("#home" == id) {
                val exception = IllegalStateException("Home location not allowed in recents")
                if (DebugFlags.checksEnabled) {
                    throw exception
                }
                CrashlyticsFacade.recordException(exception)
            }
            LocationInfoCache.getOrNull(locationId)
            addRecentAndPurgeOld(id)
        }
        // The stored selection keeps the id as given, so "#home" stays an alias and follows later
        // home changes.
        setSelectedId(id)
        if (isStarted) {
            requestDelta().selection = true
        }
    }

    /**
     * Resolves "#home" to the actual home location id, other ids are normalized.
     */
    fun resolveId(locationId: String?): String? {
        assertThread()
        if (locationId == null) return null
        // Order for "#home": enabled geolocation with a known id, then the fixed home, then the
        // IP-detected id, then the built-in default "2640729". Any other id goes through
        // LocationId.normalizeId().
        return if (locationId == "#home") {
            if (isGeoLocationEnabled()) {
                val geoLocationId = geoLocationInfo.locationId
                if (geoLocationId != null) return geoLocationId
            }
            if (getFixedHomeId() != null) return getFixedHomeId()
            var ipLocationId = ipLocationInfo?.locationId
            // An IP id whose info is missing after cache loading has finished is not returned; the
            // default id is used instead and the event is reported. While the cache is loading,
            // the IP id is returned unchecked.
            if (ipLocationId != null && !LocationInfoCache.isLoading && LocationInfoCache.getOrNull(ipLocationId) == null) {
                CrashlyticsFacade.setString("locationIpId", ipLocationId)
                CrashlyticsFacade.recordException(IllegalStateException("Info missing for ip location, default location resolved instead"))
                return "2640729"
            }

            ipLocationId ?: "2640729"
        } else {
            LocationId.normalizeId(locationId)
        }
    }

    /**
     * resolveId("#home") never returns null for a non-null argument, so the throw here cannot
     * trigger.
     */
    fun resolveHomeId(): String {
        assertThread()
        return resolveId("#home") ?: throw IllegalStateException("Required value was null.")
    }

    /**
     * @param locationId gn id
     */
    private fun validateLocationId(locationId: String) {
        // check() throws IllegalStateException for ids without the "gn:" prefix, including the
        // empty string.
        check(locationId.startsWith("gn:")) { "gn missing, id=$locationId" }
        if (locationId == "") {
            val exception = IllegalStateException("locationId can't be null or empty")
            if (DebugFlags.checksEnabled) {
                throw exception
            }
            CrashlyticsFacade.recordException(exception)
        }
    }

    fun setGeoLocationOn(value: Boolean) {
        assertThread()
        // Repeated calls with the same value are ignored; before start() only the flag changes,
        // and start() applies it through updateGeoLocationWatching().
        if (isGeoLocationOn == value) return
        isGeoLocationOn = value
        if (isStarted) {
            val delta = requestDelta()
            delta.home = true
            updateGeoLocationWatching()
        }
    }

    fun getFixedHomeId(): String? {
        assertThread()
        return fixedHomeId
    }

    /**
     * Setting null is reported unless the repository is reading stored properties, where null is
     * an expected value.
     */
    fun setFixedHomeId(value: String?) {
        assertThread()
        if (getFixedHomeId() == value) return
        if (value == null && !repository.isReadingProperties) {
            CrashlyticsFacade.recordException(IllegalStateException("setFixedHomeId(), fixedHomeId is null"))
        }
        val oldValue = fixedHomeId
        fixedHomeId = value
        // Replacing one fixed home by another moves the previous home into recents and, when
        // started, flags everything as changed; the first assignment from null does neither.
        if (value != null && oldValue != null) {
            addRecent(oldValue)
            if (isStarted) {
                val delta = requestDelta()
                delta.all = true
            }

        }

        // Any real change, including to or from null, marks home as changed when started.
        if (isStarted) {
            requestDelta().home = true
        }
    }

    val isFixedHomeDefined get() = getFixedHomeId() != null

    /**
     * Selects "#home" without touching recents, then makes the given location the fixed home, so
     * the selection follows the new home.
     */
    fun selectHomeLocation(info: LocationInfo) {
        assertThread()
        val id = info.id
        selectLocation("#home", true)
        setFixedHomeId(id)
    }

    fun createWeatherRequest(requestedId: String?, providerRequestId: String?): WeatherRequest {
        assertThread()
        return createWeatherRequest(requestedId, providerRequestId, null)
    }

    /**
     * @param requestedId Requested id. May be "#home" or different location from ui.
     * @param providerRequestId "current", "forecast" or "nowcasting"
     * @param overrideProviderId Pass provider id if you know it. Normally null
     * @return WeatherRequest instance
     */
    fun createWeatherRequest(requestedId: String?, providerRequestId: String?, overrideProviderId: String?): WeatherRequest {
        // Argument checks come first and throw IllegalArgumentException: a null id, an id that is
        // empty after LocationId.stripGn(), a null request kind, or a kind other than "current",
        // "forecast" or "nowcasting".
        assertThread()
        if (requestedId == null) {
            throw IllegalArgumentException("locationId is null")
        }
        if (LocationId.stripGn(requestedId) == "") {
            throw IllegalArgumentException("locationId is an empty string")
        }
        if (providerRequestId == null) {
            throw IllegalArgumentException("requestId is null")
        }

        if (!(providerRequestId == "current" || providerRequestId == "forecast" || providerRequestId == "nowcasting")) {
            throw IllegalArgumentException("Unexpected requestId=$providerRequestId")
        }

        val id = resolveId(requestedId) ?: throw IllegalStateException("Required value was null.")
        // The provider is looked up with requestedId, not the resolved id, so
        // findSelectedProviderId() can tell "#home" apart; for a location with no cached info it
        // may be null.
        val providerId = overrideProviderId ?: findSelectedProviderId(requestedId, providerRequestId)
        val request = WeatherRequest(id, providerRequestId, providerId)
        // Only "current" requests get a params map and the station id of the location's city, when
        // that city info is cached; LocationInfoCache.get() is used there, so a city id without a
        // cached info fails.
        if (providerRequestId == "current") {
            request.params = HashMap()
            val locationId = resolveCityIdOrNull(id)
            if (locationId != null) {
                val locationInfo = LocationInfoCache.get(locationId)
                val stationInfo = locationInfo.stationInfo
                request.stationId = stationInfo?.id
            }
        }

        return request
    }

    /**
     * Returns the provider id selected for the location.
     *
     * `current` request for #home location is resolved as current when the location has station.
     */
    fun findSelectedProviderId(requestedId: String?, providerRequestId: String): String? {
        assertThread()
        val cityId = resolveCityIdOrNull(requestedId)
        val info = LocationInfoCache.getOrNull(cityId) ?: return null
        // A "#home" current request on a location with a station uses the location's own "current"
        // provider directly, skipping the client-provider fallback and the forecast rule below.
        if (requestedId == "#home" && providerRequestId == "current" && info.stationInfo != null) {
            return info.getProviderId("current")
        }

        var result = info.getProviderId(providerRequestId)
        // When the location names no provider and the client chooses providers for this request
        // kind, WeatherManager resolves one.
        if (result == null && WeatherManager.isClientDictatesProvider(providerRequestId)) {
            result = WeatherManager.resolveProviderId(providerRequestId)
        }

        // "nws" forecasts are kept for US locations only; any other location falls back to "yrno".
        if (providerRequestId == "forecast" && result == "nws" && !info.isUsa) {
            result = "yrno"
        }

        return result
    }

    /**
     * Resolves location id to city id.
     *
     * @param locationId location id
     * @return city id
     */
    fun resolveCityId(locationId: String): String {
        return resolveCityIdOrNull(locationId) ?: throw IllegalStateException("Required value was null.")
    }

    /**
     * Maps the id through resolveId(), then to the city of the cached info; returns null if
     * requestedId is null or the info is not cached.
     */
    fun resolveCityIdOrNull(requestedId: String?): String? {
        assertThread()
        if (requestedId == null) return null
        val id = resolveId(requestedId)
        return LocationInfoCache.getOrNull(id)?.resolveCityId()
    }

    /**
     * @param requestedId id of requested location
     * @param providerRequestId "current", "forecast" or "nowcasting"
     * @return String provider id
     */
    fun resolveProviderId(requestedId: String?, providerRequestId: String): String? {
        // Fallback chain: the location's selected provider, the global provider for the request
        // kind, the provider named in the location's server info, the US forecast provider for US
        // forecast requests, and finally WeatherManager.resolveProviderId().
        assertThread()
        val locationId = resolveId(requestedId) ?: throw IllegalStateException("Required value was null.")
        val info = LocationInfoCache.getOrNull(locationId)

        // Provider selected for the location first
        var providerId = findSelectedProviderId(requestedId, providerRequestId)

        // If selected location has no requested weather provider, to default to the global one
        if (providerId === null) {
            providerId = WeatherManager.getProviderId(providerRequestId)
        }

        // If global provider is not defined, try to default to location one in any case.
        if (providerId === null) {
            providerId = info?.serverInfo?.getProviderId(providerRequestId)
        }

        // A location without cached info counts as non-US.
        val isUsa = info?.isUsa == true

        // US locations without a forecast provider use the US forecast provider
        if (providerId === null && providerRequestId == "forecast" && isUsa) {
            providerId = WeatherManager.getUsaForecastProviderId()
        }

        if (providerId === null) {
            providerId = WeatherManager.resolveProviderId(providerRequestId)
        }

        // Example: a non-US location whose chain ends at "nws" for "forecast" returns "yrno".
        if (providerRequestId == "forecast" && providerId == "nws" && !isUsa) {
            providerId = "yrno"
        }

        return providerId
    }

    /**
     * Resolves location id to city id and returns the provider id of the city info.
     */
    fun resolveDefaultProviderId(requestedId: String?, providerRequestId: String): String {
        // Unlike resolveProviderId(), this ignores user and global selections: only the city's
        // server info, then WeatherManager.resolveProviderId(); a missing city throws.
        assertThread()
        val cityId = resolveCityIdOrNull(requestedId) ?: throw IllegalStateException("Required value was null.")
        val locationInfo = LocationInfoCache.get(cityId)
        val result = locationInfo.serverInfo.getProviderId(providerRequestId)
        return result ?: WeatherManager.resolveProviderId(providerRequestId)
    }

    /**
     * Requests the cached weather record for the location.
     */
    fun updateWeatherFromCache(locationId: String?, providerRequestId: String?) {
        // Builds the request with the usual argument checks and asks the weather cache for the
        // record without a callback.
        assertThread()
        val request = createWeatherRequest(locationId, providerRequestId)
        WeatherManager.getCache().asyncRequestRecord(request, null)
    }

    fun updateGeoLocationWatching() {
        assertThread()
        val value = isGeoLocationEnabled()
        Log.i("LocationManager.updateGeoLocationWatching(), " + value + ", isGeoLocationAvailable=" + isGeoLocationAvailable() + ", isGeoLocationOn=" + isGeoLocationOn())
        // Only a change in the effective state attaches or detaches the listeners, so repeated
        // calls do not double-add them.
        if (isMonitoringGeoLocation == value) return
        isMonitoringGeoLocation = value
        val monitor = geoLocationMonitor
        // Listeners are removed before the monitor is released, so no late change event reaches
        // this manager.
        if (!value) {
            monitor.onLastGeoLocationChange.remove(onLastGeoLocationChange)
            geoLocationInfo.onChange.remove(onGeoLocationInfoChange)
            monitor.releaseMonitoring()
            return
        }
        monitor.onLastGeoLocationChange.add(onLastGeoLocationChange)
        geoLocationInfo.onChange.add(onGeoLocationInfoChange)
        monitor.requestMonitoring()
    }

    /**
     * Detaches geolocation listeners, disposes the monitor, cancels any IP detection, stops the
     * live timer and disposes the geo downloader.
     */
    fun dispose() {
        assertThread()
        if (isMonitoringGeoLocation) {
            geoLocationMonitor.onLastGeoLocationChange.remove(onLastGeoLocationChange)
            geoLocationInfo.onChange.remove(onGeoLocationInfoChange)
            isMonitoringGeoLocation = false
        }
        geoLocationMonitor.dispose()
        val ipTask = ipLocationDetectTask
        if (ipTask != null) {
            ipTask.cancel()
            ipLocationDetectTask = null
        }

        liveTimer.stop()
        geoInfoDownloader.dispose()
    }

    /**
     * isStarted is set before anything else, because invalidate() and requestDelta() inside the
     * following calls require it.
     */
    fun start() {
        isStarted = true
        assertThread()
        // An empty cache is seeded with the demo locations, which also become the initial recents.
        if (LocationInfoCache.map.isEmpty()) {
            addDefaultLocations()
        }
        // Guarantees that LocationInfoCache holds an entry for "gn:2640729" after start().
        addOxfordIfMissing()
        geoLocationMonitor.start()
        updateGeoLocationWatching()
        liveTimer.start()
        onStart.dispatch(null)
        // The repository found recents without cached info while reading, so the whole state is
        // flagged as changed.
        if (repository.isInfoMissingForRecentOnRead) {
            invalidate()
        }
    }

    /**
     * Parses the embedded JSON into a LocationInfo and caches it; failing readJson() throws
     * RuntimeException, as the entry must exist afterwards.
     */
    private fun addOxfordIfMissing() {
        if (LocationInfoCache.getOrNull("gn:2640729") != null) return
        val json = """
        {
            "landscape": "com.yowindow.village",
		    "server": {
                "id": "gn:2640729",
                "name": "Oxford",
                "path": "2635167/6269131/2640729",
                "latitude": "51.75",
                "longitude": "-1.26",
                "e_time_zone": "01:00",
                "season_map": "02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter",
                "icao": "EGTK",
                "e_digest": "c2f98733a6e2bbcce98286a1694b0d47_01:00"
            }
        }
        """.trimIndent()

        val jsonObject = JsonConverter.convert(JsonHelper.parseElement(json))
        val info = LocationInfo(null)
        if (!info.readJson(checkNotNull(jsonObject))) {
            throw RuntimeException("oxford data are broken")
        }

        LocationInfoCache.put(info)
    }

    /**
     * Set to GLOBAL_ADDED by addDefaultLocations().
     */
    private var defaultLocationsStatus = DefaultLocationsStatus.UNDEF

    enum class DefaultLocationsStatus {
        UNDEF,
        GLOBAL_ADDED,
        LOCALE_ADDED,
    }

    /**
     * Parses the embedded "location" array, caches every entry and hands their ids to addRecents()
     * as non-favorites, so recents must still be empty here.
     */
    private fun addDefaultLocations() {
        defaultLocationsStatus = DefaultLocationsStatus.GLOBAL_ADDED
        val recentIdList = ArrayList<String>()
        val json = JsonHelper.parseElement("""
        {
			"location" :[
			{
             "landscape": "com.yowindow.town",
			  "demo": "true",
             "server": {
                 "id": "gn:3067696",
                 "name": "Prague",
                 "path": "3077311/3067695/3067696",
                 "latitude": "50.09",
                 "longitude": "14.42",
                 "e_time_zone": "2:00",
                 "season_map": "02.15:naked/03.15:spring/06.01:summer/10.01:autumn/11.01:naked/11.28:winter",
                 "icao_id": "LKKB",
                 "e_digest": "83f6a0282de2f43a30f4ee021e6f99ba_2:00"
                }
            },
            {
			     "demo": "true",
                "server": {
    "icao_distance": "1.82548",
    "id": "5128581",
    "latitude": "40.71",
    "longitude": "-74.01",
    "season_map": "02.25:naked/04.02:spring/05.02:summer/10.17:autumn/11.22:naked/12.17:winter",
    "p": "8175133",
    "e_digest": "ca0242db9123aef4dc2bb5e3f405fb13_-5:00",
    "elevation": "57",
    "e_time_zone": "-5:00",
    "path": "6252001/5128638/5128581",
    "landscapes": {
        "l": [
            {
                "id": "640",
                "name": "Empire State Building",
                "v": "9",
                "geoname_id": "5128581"
            },
            {
                "id": "150",
                "name": "Liberty Statue",
                "geoname_id": "5128581"
            },
            {
                "id": "203",
                "name": "Lower Manhattan",
                "geoname_id": "5128581"
            },
            {
                "geoname_id": "5128581",
                "name": "New York skyline",
                "id": "204"
            },
            {
                "id": "210",
                "name": "Brooklyn Bridge",
                "geoname_id": "5128581"
            },
            {
                "id": "147",
                "name": "Chrysler Building",
                "geoname_id": "5128581"
            }
        ]
    },
    "country_name": "United States",
    "icao_name": "MANHATTAN/DWNTWN",
    "name": "New York",
    "icao_id": "KJRB"
}
			  },
             {
                 "landscape": "com.yowindow.valley",
			      "demo": "true",
                 "server": {
                     "id": "gn:2775220",
                     "name": "Innsbruck",
                     "path": "2782113/2763586/2775220",
                     "latitude": "47.26",
                     "longitude": "11.39",
                     "e_time_zone": "2:00",
                     "season_map": "03.01:naked/03.21:spring/06.21:summer/09.23:autumn/12.01:naked/12.22:winter",
                     "icao_id": "LOWI",
                     "e_digest": "6c404058d1c87b2fcb325bec9fc4251a_2:00",
                     "currentProviderId": "metar",
                     "forecastProviderId": "yrno"
                 }
             },


            {
                "landscape": "com.yowindow.oriental",
			     "demo": "true",
			    "server": {
                    "id": "gn:1850147",
                    "name": "Tokyo",
                    "path": "1861060/1850144/1850147",
                    "latitude": "35.61",
                    "longitude": "139.58",
                    "e_time_zone": "9:00",
                    "season_map": "02.20:spring/03.20:summer/12.05:autumn/12.20:naked",
                    "icao": "RJTT",
                    "e_digest": "676089cc3f26ba1f7b105a10c12e4ad2_9:00"
                }
            },
            {
                "landscape": "com.yowindow.seaside",
			     "demo": "true",
			    "server": {
                    "id": "gn:5368361",
                    "name": "Los Angeles",
                    "path": "6252001/5332921/5368361",
                    "latitude": "34.05",
                    "longitude": "-118.24",
                    "e_time_zone": "-8:00",
                    "season_map": "02.20:spring/03.20:summer/12.05:autumn/12.20:naked",
                    "icao": "KCQT",
                    "e_digest": "b1daac9c30d379a57eb0ef40a30aac65_-8:00"
                }
            },
            {
  "demo": "true",
  "server": {
    "id": "2643743",
    "name": "London",
    "path": "2635167/6269131/2643743",
    "latitude": "51.51",
    "longitude": "-0.13",
    "p": "7556900",
    "elevation": "25",
    "country_name": "United Kingdom",
    "e_digest": "9663e929e368fb4f64e43460267de3b1_01:00",
    "e_time_zone": "01:00",
    "season_map": "01.01:winter/03.01:naked/03.20:spring/06.21:summer/09.23:autumn/11.15:naked",
    "feature_code": "PPLC",
    "icao_id": "EGRB",
    "landscapes": {
        "l": [
        {
            "id": "1717",
                "v": "2",
            "name": "Shard and Bridge Tower",
            "geoname_id": "2643743"
        },
        {
            "id": "558",
                "geoname_id": "2643743",
            "v": "3",
            "name": "Parliament"
        },
        {
            "name": "Saint Paul Cathedral",
                "v": "3",
            "geoname_id": "2643743",
            "id": "504"
        },
        {
            "geoname_id": "2643743",
                "v": "2",
            "name": "Ayuntamiento",
            "id": "1852"
        },
        {
            "id": "506",
                "geoname_id": "2643743",
            "name": "Tower Bridge",
            "v": "3"
        },
        {
            "id": "505",
                "geoname_id": "2643743",
            "v": "2",
            "name": "Tower"
        },
        {
            "v": "2",
                "name": "London skyline",
            "geoname_id": "2643743",
            "id": "502"
        },
        {
            "geoname_id": "2643743",
                "name": "Buckingham Palace",
            "v": "2",
            "id": "501"
        },
        {
            "id": "1851",
                "name": "North Bank",
            "v": "2",
            "geoname_id": "2643743"
        },
        {
            "name": "The Shard 2",
                "geoname_id": "2643743",
            "id": "2223"
        }
]
    }
    }
    }
]
   }
""".trimIndent())

        // readJson() results are not checked here, unlike in addOxfordIfMissing(); each info is
        // cached under whatever id it read.
        val jsonArray = JsonHelper.getArray(JsonConverter.convert(json), "location") as JsonArray
        for (e in jsonArray) {
            val info = LocationInfo(null)
            info.readJson(e)
            recentIdList.add(info.id)
            LocationInfoCache.put(info)
        }

        // Runs after isStarted is set in start(), so addRecents() also flags everything as
        // changed.
        addRecents(recentIdList, false)
    }

    /**
     * Re-checks monitoring because permission is part of isGeoLocationAvailable(), then flags
     * everything and schedules dispatch right away.
     */
    fun onLocationPermissionChange() {
        updateGeoLocationWatching()
        if (isStarted) {
            requestDelta().all = true
            apply()
        }
    }

    /**
     * Moves one recent by shifting the elements between the two indexes; only the list order
     * changes, the map and favorite flags stay untouched.
     */
    fun moveRecent(fromIndex: Int, toIndex: Int) {
        Log.i("LocationManager.moveRecent($fromIndex, $toIndex)")
        // Both indexes must be inside the current list, or check() throws IllegalStateException.
        check(fromIndex >= 0 && fromIndex < recentLocations.size) { "fromIndex is out of range, value=$fromIndex" }
        check(toIndex >= 0 && toIndex < recentLocations.size) { "toIndex is out of range, value=$toIndex" }
        if (fromIndex == toIndex) return
        var a: String
        // Forward move, [A,B,C,D] from 1 to 3: B is held, C and D shift left, giving [A,C,D,B].
        if (fromIndex < toIndex) {
            a = recentLocations[fromIndex]
            for (i in fromIndex until toIndex) {
                recentLocations[i] = recentLocations[i + 1]
            }
            recentLocations[toIndex] = a
        } else {
            // Backward move, [A,B,C,D] from 3 to 1: D is held, B and C shift right, giving
            // [A,D,B,C].
            a = recentLocations[fromIndex]
            val p = toIndex + 1
            for (i in fromIndex downTo p) {
                recentLocations[i] = recentLocations[i - 1]
            }

            recentLocations[toIndex] = a
        }

        if (isStarted) {
            requestDelta().recents = true
        }
    }

    fun removeRecent(index: Int) {
        assertThread()
        // An index outside the list throws IndexOutOfBoundsException from ArrayList before the map
        // is touched.
        val id = recentLocations.removeAt(index)
        recentLocationMap.remove(id)
        if (isStarted) {
            requestDelta().recents = true
        }
    }

    /**
     * One detection per session: it throws once ipLocationInfo is known. The result arrives
     * through onIpLocationDetectFinish.
     */
    fun startIpLocationDetectTask(): LocationInfoLoadTask {
        assertThread()
        if (ipLocationInfo != null) throw IllegalStateException("ipLocationInfo is already known")
        // Requests with the id "auto".
        var request = LocationInfoRequest("auto")
        request.clientItem = "IpLocationDetectTask"
        val task = LocationInfoLoadTask(request)
        task.name = "IpLocationDetectTask"
        task.onFinishSignal.add(onIpLocationDetectFinish)
        task.start()
        ipLocationDetectTask = task
        return task
    }

    /**
     * Finds the best weather record among visited geo-locations,
     * or for the resolved home when no geo-locations were visited.
     */
    fun findBestTransientWeatherRecord(requestId: String, callback: WeatherCacheRecord.Callback) {
        // With no visited geo-locations, the cached record of the resolved home is passed through
        // unchanged, even if it is null.
        assertThread()
        val locationList = geoLocationMonitor.visitedLocationIds
        if (locationList.size == 0) {
            val r = createWeatherRequest(resolveHomeId(), requestId)
            if (TRACE_RECENT_WEATHER_SEARCH) {
                Log.i("No geo-locations found, looking for resolved home weather, request...\n$r")
            }
            WeatherManager.getCache().asyncRequestRecord(r, object : WeatherCacheRecord.Callback {
                override fun run(record: WeatherCacheRecord?) {
                    if (TRACE_RECENT_WEATHER_SEARCH) {
                        Log.i("resolved home, record...\n$record")
                    }
                    callback.run(record)
                }
            })
            return
        }
        if (TRACE_RECENT_WEATHER_SEARCH) {
            Log.i("Start searching for best weather in visited geo-locations, requestId=$requestId...")
        }
        // Otherwise the search starts at the last visited id and walks toward index 0.
        deepFindBestTransientWeatherRecord(requestId, locationList.size - 1, object : WeatherCacheRecord.Callback {
            override fun run(record: WeatherCacheRecord?) {
                callback.run(record)
            }
        })
    }

    /**
     * Has geolocation permission and enabled by user
     */
    fun isGeoLocationEnabled(): Boolean {
        assertThread()
        // Both the build and permission must allow geolocation, and the user toggle must be on.
        return isGeoLocationAvailable() && isGeoLocationOn()
    }

    /**
     * Geolocation is available in configuration and in permission
     */
    fun isGeoLocationAvailable(): Boolean {
        assertThread()
        return BuildFlags.isGeoSupported() && LocationPermission.isGranted()
    }

    /**
     * The cast throws when the id has no map entry, so only ids known to recents may be queried.
     */
    fun isFavorite(locationId: String?): Boolean {
        assertThread()
        val recentLocation = recentLocationMap[locationId] as RecentLocation
        return recentLocation.isFavorite
    }

    /**
     *
     * @param locationId gn id
     * @param value
     */
    fun setFavorite(locationId: String, value: Boolean) {
        assertThread()
        Log.d(LOG_TAG, "setFavorite: $locationId, $value")
        // "#home" is refused outright, before resolution, because favorites must be concrete ids.
        if ("#home" == locationId) {
            throw RuntimeException("Home location not allowed in favorites")
        }
        val id = resolveId(locationId) ?: throw IllegalStateException("Required value was null.")
        check(id.startsWith("gn:")) { "gn missing, id=$locationId" }
        if (id == "") {
            CrashlyticsFacade.recordException(IllegalStateException("locationId can't be null or empty"))
        }
        if (!recentLocationMap.containsKey(id)) {
            throw RuntimeException("unknown location id: $id")
        }
        val recentLocation = recentLocationMap[id] ?: throw IllegalStateException("Required value was null.")
        // Setting the current value again throws instead of being ignored.
        if (recentLocation.isFavorite == value) {
            throw IllegalStateException("Location is already in state isFavorite=$value")
        }
        recentLocation.isFavorite = value

        // The id is taken out and reinserted just after the last remaining favorite, or at 0 when
        // there is none; so a new favorite ends the favorites block and a removed favorite heads
        // the non-favorites.
        recentLocations.remove(id)

        val iter = recentLocations.listIterator(recentLocations.size) // start iterator at the end of the list
        var favoritesFirstIndex = -1 // by default place it at the first position
        while (iter.hasPrevious()) {
            val locationId = iter.previous()
            val recentLocation = recentLocationMap[locationId] ?: continue
            if (!recentLocation.isFavorite) continue
            // nextIndex() after previous() is the index of that favorite, so destinationPos below
            // adds 1; with [F, A] and F favorite it gives 1.
            favoritesFirstIndex = iter.nextIndex() // nextIndex(): Note: next() is backward direction
            break
        }

        val destinationPos = if (favoritesFirstIndex >= 0) favoritesFirstIndex + 1 else 0
        val exist = recentLocations.contains(locationId)
        if (DebugFlags.checksEnabled && exist) {
            throw IllegalStateException("Duplicate location $locationId")
        }
        if (!exist) {
            recentLocations.add(destinationPos, id)
        }
        // The favorite flag also affects what selection views show, so both flags are set.
        if (isStarted) {
            requestDelta().selection = true
            requestDelta().recents = true
        }
    }

    /**
     * Linear search; null simply yields false.
     */
    fun hasRecent(id: String?): Boolean {
        assertThread()

        return recentLocations.indexOf(id) != -1
    }

    /**
     * Inserts id into the recent list for the specific pos
     */
    fun addRecent(pos: Int, id: String) {
        Log.d(LOG_TAG, "addRecent: pos=$pos, $id")
        assertThread()
        validateLocationId(id)

        // -1 means no favorite was found; otherwise it becomes the index of the last favorite
        // after the scan.
        var favoritesFirstPos = -1
        var exist = recentLocationMap.containsKey(id)
        if (exist) {
            val recentLocation = recentLocationMap[id] ?: throw IllegalStateException("Required value was null.")
            if (recentLocation.isFavorite) return
            recentLocations.remove(id)
        }

        val i = recentLocations.listIterator(recentLocations.size) // start at the end
        var recentLocation: RecentLocation
        while (i.hasPrevious()) {
            val locationId = i.previous()
            recentLocation = recentLocationMap[locationId] ?: continue
            if (!recentLocation.isFavorite) continue
            favoritesFirstPos = i.nextIndex() // NOTE: next() is backward direction
            break
        }

        // Example with [F, A, B] and F favorite: pos 0 is not past index 0, so the id goes to 1;
        // pos 2 stays 2; pos 5 exceeds size - 1 and becomes -1, which appends.
        if (pos > favoritesFirstPos) {
            favoritesFirstPos = pos
        } else {
            // keep the favorites first
            favoritesFirstPos++
        }

        // if too large, add to the list's end
        if (favoritesFirstPos > recentLocations.size - 1) {
            favoritesFirstPos = -1
        }

        if (DebugFlags.checksEnabled && recentLocations.contains(id)) {
            throw IllegalStateException("Duplicate location id=$id")
        }

        Log.d(LOG_TAG, "addRecent: inserting to pos=$favoritesFirstPos")
        if (!recentLocations.contains(id)) {
            // -1 means append at the end of the list.
            if (favoritesFirstPos < 0) {
                recentLocations.add(id)
            } else {
                recentLocations.add(favoritesFirstPos, id)
            }
        }

        if (!exist) {
            recentLocationMap[id] = RecentLocation()
        }

        if (DebugFlags.checksEnabled && (!recentLocations.contains(id) || !recentLocationMap.containsKey(id))) {
            throw IllegalStateException("Inconsistent recent location collection state")
        }
    }

    fun getSelectedId(): String {
        assertThread()
        return selectedId
    }

    /**
     * Writes the field only; unlike selectLocation() it updates neither recents nor the delta.
     */
    internal fun setSelectedId(value: String) {
        assertThread()
        selectedId = value
    }

    /**
     * Points the geolocation info at the default id with coordinates from its cached info, so that
     * info must be cached, then turns geolocation off, clears the fixed home and selects "#home".
     */
    fun resetHomeToDefault() {
        val cleanId = LocationId.normalizeId("2640729")
        geoLocationInfo.locationId = cleanId
        val info = LocationInfoCache.get(cleanId)
        val position = info.serverInfo.earthPosition
        geoLocationInfo.setCoordinates(position.latitude, position.longitude)
        geoLocationInfo.apply()

        setGeoLocationOn(false)
        // Clearing the fixed home here is reported by setFixedHomeId() unless the repository is
        // reading properties.
        setFixedHomeId(null)
        selectLocation("#home", true)
        apply()
    }

    /**
     * Only stores the value; a running search reads it when its next cache record arrives.
     */
    fun setTransientWeatherRadiusMeters(value: Long) {
        assertThread()
        if (transientWeatherRadiusMeters == value) return
        transientWeatherRadiusMeters = value
    }

    internal fun setDelta(delta: LocationManagerDelta?) {
        this.delta = delta
    }

    internal fun getDelta(): LocationManagerDelta? {
        return delta
    }

    /**
     * Should be called from the control thread.
     */
    private fun deepFindBestTransientWeatherRecord(requestId: String, visitedIndex: Int, callback: WeatherCacheRecord.Callback) {
        assertThread()
        val visitedLocations = geoLocationMonitor.visitedLocationIds
        if (visitedIndex == -1) {
            callback.run(null)
            return
        }

        val geoLocationId = visitedLocations[visitedIndex]
        val locationInfo = LocationInfoCache.getOrNull(geoLocationId)
        if (locationInfo == null) {
            callback.run(null)
            return
        }

        val r = createWeatherRequest(geoLocationId, requestId)
        WeatherManager.getCache().asyncRequestRecord(r, object : WeatherCacheRecord.Callback {
            override fun run(record: WeatherCacheRecord?) {

                // check if the visited position is in radius
                val locationInfoPos = locationInfo.earthPosition
                // Distance is measured to the current geolocation, whose info must be cached, or
                // get() fails inside the callback.
                val geoLocationId = geoLocationInfo.locationId ?: throw IllegalStateException("Required value was null.")
                val homeLocationInfo = LocationInfoCache.get(geoLocationId)
                val homePos = homeLocationInfo.earthPosition
                val distance = AppInit.distance(locationInfoPos.latitude, locationInfoPos.longitude, homePos.latitude, homePos.longitude)
                val isInsideRadius = distance < transientWeatherRadiusMeters
                val isUpdated = record != null && record.isUpdated
                val isWeatherLoaded = record != null && record.isWeatherLoaded
                if (TRACE_RECENT_WEATHER_SEARCH) {
                    Log.i(
                        "old geo-location, name=" + locationInfo.name + ", id=" + locationInfo.id + ", distance=" + distance / 1000 + ", insideRadius=" + isInsideRadius
                            + ", isExpired=" + (record != null && record.isExpired)
                            + ", isUpdated=" + (if (record != null) isUpdated else "null")
                            + ", isWeatherLoaded=" + (if (record != null) isWeatherLoaded else "null")
                            + ", home name=" + homeLocationInfo.name
                    )
                }
                // Example with the default 15000 m radius: a visited place 20000 m away ends the
                // whole search with null, older entries are not tried.
                if (!isInsideRadius) {
                    callback.run(null)
                    return
                }
                // A record that is both loaded and updated wins immediately without looking at
                // older visits.
                if (isWeatherLoaded && isUpdated) {
                    // if there is a best match, return it
                    callback.run(record)
                    return
                }

                // continue to other visited locations
                deepFindBestTransientWeatherRecord(requestId, visitedIndex - 1, object : WeatherCacheRecord.Callback {
                    override fun run(foundRecord: WeatherCacheRecord?) {
                        // Priority after the older search returns: its updated record, then this
                        // record if not expired, then the older record if not expired, then this
                        // record if it has a download time, else null. Non-expired candidates
                        // without a download time are reported and skipped.
                        if (foundRecord != null && foundRecord.isUpdated) {
                            // best match or match by location and not expired
                            callback.run(foundRecord)
                            return
                        }

                        if (record != null && !record.isExpired) {
                            if (record.downloadTime != null) {
                                callback.run(record)
                                return
                            }

                            CrashlyticsFacade.recordException(IllegalStateException("record.getDownloadTime() is null"))
                        }

                        if (foundRecord != null && !foundRecord.isExpired) {
                            if (foundRecord.downloadTime != null) {
                                callback.run(foundRecord)
                                return
                            }

                            CrashlyticsFacade.recordException(IllegalStateException("record.getDownloadTime() is null"))
                        }

                        if (record?.downloadTime != null) {
                            callback.run(record)
                        } else {
                            callback.run(null)
                        }
                    }
                })
            }
        })
    }

    /**
     * Gives direct access to the live map; changes made through it bypass the delta.
     */
    internal fun getRecentLocationMap(): HashMap<String, RecentLocation> {
        return recentLocationMap
    }

    fun getGeoInfoDownloader(): GeoLocationInfoDownloader {
        return geoInfoDownloader
    }

    fun setGeoInfoDownloader(value: GeoLocationInfoDownloader) {
        geoInfoDownloader = value
    }

    fun getInfoDownloader(): LocationInfoDownloader {
        return infoDownloader
    }

    fun setInfoDownloader(value: LocationInfoDownloader) {
        infoDownloader = value
    }

    /**
     * Every public entry point calls this; the thread check comes from the platform thread
     * checker.
     */
    private fun assertThread() {
        Platform.getThreadChecker().assertThread()
    }

    fun isGeoLocationOn(): Boolean {
        assertThread()

        return isGeoLocationOn
    }

    fun getLastGeoLocationId(): String? {
        assertThread()

        return geoLocationInfo.locationId
    }

    /**
     * Marks the info as auto-detected and makes it the fixed home; for a district, the landscape
     * check runs on its city info from LocationInfoCache. A null info only selects "#home".
     */
    fun addFirstAutoDetectedLocation(info: LocationInfo?) {
        assertThread()

        if (info != null) {
            info.isAutoDetected = true
            val id = info.id
            val serverInfo = info.serverInfo
            val districtInfo = if (serverInfo.isDistrict) {
                LocationInfoCache.get(serverInfo.cityId ?: throw IllegalStateException("Required value was null."))
            } else {
                info
            }

            // Any landscape other than the default one is replaced by "#global".
            if (districtInfo.landscapeId != YoModel.landscapeManager.getDefaultLandscapeId()) {
                districtInfo.landscapeId = "#global"
            }
            setFixedHomeId(id)
        }
        // Selection always moves to "#home" without a recents update, even when info is null.
        selectLocation("#home", true)
    }

    fun isIpLocationDetectTaskPending(): Boolean {
        assertThread()
        val task = ipLocationDetectTask
        // A finished task still referenced by the field counts as not pending.
        return task != null && task.isRunning
    }

    fun getGeoLocationInfo(): GeoLocationInfo {
        return geoLocationInfo
    }

    fun getGeoLocationMonitor(): GeoLocationMonitor {
        return geoLocationMonitor
    }

    companion object {
        const val LOG_TAG = "LocationManager"

        /**
         * Upper bound used by purgeOldRecents(); favorites at the tail can keep the list above it.
         */
        const val MAX_RECENT_LOCATIONS_COUNT = 70

        /**
         * Turns on the log output of the transient weather search.
         */
        @JvmField
        var TRACE_RECENT_WEATHER_SEARCH = false

        @JvmStatic
        fun formatLatitudeOrNull(value: Double): String? {
            // Uses Kotlin's remainder, which keeps the sign: 95.0 becomes 5.0 and -100.0 becomes
            // -10.0 before formatting.
            return formatEarthCoordinateOrNull(value % 90)
        }

        @JvmStatic
        fun formatLongitudeOrNull(value: Double): String? {
            // Same remainder rule with 180: 190.0 becomes 10.0.
            return formatEarthCoordinateOrNull(value % 180)
        }

        @JvmStatic
        fun formatEarthCoordinateOrNull(value: Double): String? {
            // NaN yields null; other values are formatted with five decimals, so 51.75 becomes
            // "51.75000".
            if (value.isNaN()) return null
            return Platform.format(value, "%.5f")
        }
    }

}
