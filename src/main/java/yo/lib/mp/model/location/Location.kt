/*
 * Holds the currently selected location and mirrors its state across two threads: the main thread
 * and the thread of threadController. mainSelect runs on the main thread; it resolves the id
 * through LocationManager and reads the LocationInfo from LocationInfoCache. It then posts a
 * sealed snapshot and precomputed flags to the threadController thread, which installs them,
 * records a LocationDelta and dispatches onChange. Listeners on the cached main info, on the
 * LocationManager and on the weather re-run parts of this path when their sources change. Changes
 * collect in the lazily created delta until apply sends them as one "change" event and clears it.
 */
package yo.lib.mp.model.location

import astro.SunMoonStateComputer
import build.BuildFlags
import build.DeviceCapabilities
import core.HostTask
import core.Log
import core.Platform
import rs.lib.mp.event.Event
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener
import time.TimeUtils
import yo.lib.mp.model.location.weather.LocationWeather
import yo.lib.mp.model.location.weather.LocationWeatherDelta
import yo.lib.mp.model.options.GeneralOptions

class Location(val locationManager: LocationManager, @JvmField val clientItem: String) {
    @JvmField
    val name: String = clientItem
    /**
     * Main-thread copy of the selected id, set by mainSelect to the normalized form; the private
     * setter throws on null and on ids that LocationId.stripGn reduces to an empty string.
     */
    var mainId: String? = null
        get() {
            Platform.mainThreadController().assertThread()
            return field
        }
        private set(value) {
            checkNotNull(value)
            require(LocationId.stripGn(value) != "")
            field = value
        }

    /**
     * Holds the raw locationId given to mainSelect, not the normalized one, and is written only
     * inside the block mainSelect posts; reset clears it so the same id can be selected again.
     */
    var id: String? = null
        private set
        get() {
            threadController.assertThread()
            return field
        }

    var resolvedId: String? = null
        get() {
            threadController.assertThread()
            return field
        }
        private set
    var isDisposed = false
    @JvmField
    val onChange = MotionSignal<Event>()
    /**
     * Thread that owns id, info, resolvedId and the geo flags; construction throws a
     * NullPointerException when the platform provides none.
     */
    val threadController = Platform.threadController() ?: throw NullPointerException("threadController is null")
    var isHome = false
    @JvmField
    val weather = LocationWeather(this)

    /**
     * The cache entry itself, read and replaced on the main thread only; Location keeps
     * onMainInfoChange registered on whichever entry this holds.
     */
    var mainInfo: LocationInfo? = null
        private set(value) {
            field = value
        }
        get() {
            Platform.mainThreadController().assertThread()
            return field
        }

    /**
     * Always a separate LocationInfo filled from a sealed snapshot of mainInfo, so the
     * threadController thread never shares the cached object.
     */
    var info: LocationInfo? = null
        get() {
            threadController.assertThread()
            return field
        }
        private set

    /**
     * When true, timeZone comes from TimeUtils.deviceTimeZone(), and onMainInfoChange leaves
     * timeZone alone even if the cached info's zone changes.
     */
    var isDeviceTimeZone = false
    var isGeoLocation = false
        get() {
            threadController.assertThread()
            return field
        }
        private set
    /**
     * Main-thread twin of isGeoLocation, computed by the same condition in mainSelect and
     * onLocationManagerChange.
     */
    var isMainGeoLocation = false
        get() {
            Platform.mainThreadController().assertThread()
            return field
        }
        private set
    var isStubLocation = false
        get() {
            threadController.assertThread()
            return field
        }
        private set
    private var geoLocationSeasonId: String? = null

    /**
     * Actual time zone value.
     * In case user wants the Location current home location to show device time zone value is device time zone
     */
    var timeZone = 0f

    val sunMoonStateComputer by lazy {
        SunMoonStateComputer()
    }

    /**
     * Pending changes not yet dispatched; null means nothing is pending, which makes apply a
     * no-op.
     */
    private var myDelta: LocationDelta? = null

    private var isListeningToLocationManager = false

    /**
     * Runs on the main thread when the cached main info changes; it captures the new zone and a
     * sealed snapshot there, then posts so that info and timeZone are updated only on their own
     * thread.
     */
    private val onMainInfoChange = ObjectEventListener<Event> { event ->
        Platform.mainThreadController().assertThread()
        val eventDelta = (event as Event).data as LocationInfoDelta
        if (this.isDisposed) return@ObjectEventListener
        val myMainInfo = this.mainInfo ?: throw IllegalStateException("myMainInfo is null")
        val newTimeZone = myMainInfo.timeZone
        // If both controllers are the same thread, the cached object is sealed directly; otherwise
        // a copy is sealed, so the other thread reads a snapshot that later main-thread edits
        // cannot reach.
        val sealedCopy = if (this.threadController.isCurrentThread()) {
            myMainInfo
        } else {
            myMainInfo.copy()
        }
        sealedCopy.seal()

        this.threadController.post {
            if (this.isDisposed) return@post

            if (!this.isDeviceTimeZone) {
                this.timeZone = newTimeZone
            }
            // Skips the content copy when info already equals the snapshot, and does nothing when
            // info is null, but infoChange still marks delta.info and dispatches either way.
            if (this.info != sealedCopy) {
                this.info?.setContent(sealedCopy)
            }
            this.infoChange()
        }

        // Called on the main thread right away, so weather hears about the info change before the
        // posted update reaches info.
        this.weather.locationInfoChange(eventDelta)
    }

    private val onWeatherChange = ObjectEventListener<Event> { event ->
        this.threadController.assertThread()
        var eventDelta = (event as Event).data as LocationWeatherDelta
        // Two weather deltas are not merged field by field: if one is already pending, the pending
        // delta is replaced by one with all = true, so listeners treat every weather field as
        // changed.
        if (this.delta.weather != null) {
            // a weather delta is already pending, so everything is marked as changed
            eventDelta = LocationWeatherDelta()
            eventDelta.all = true
        }
        this.delta.weather = eventDelta
        this.apply()
    }

    private val onLocationManagerChange = ObjectEventListener<Event> { event ->
        Platform.mainThreadController().assertThread()
        if (this.isDisposed) return@ObjectEventListener
        val mainId = this.mainId
        val eventDelta = event.data as LocationManagerDelta
        Log.i("Location.onLocationManagerChange(), eventDelta...\n$eventDelta, id=$mainId")
        // Only home changes or full invalidations matter here; any other manager delta is ignored.
        if (!eventDelta.all && !eventDelta.home) return@ObjectEventListener
        // The id is re-resolved because a home change can make the same mainId, such as "#home",
        // point to another cached entry, which must exist or this throws.
        val resolvedId = checkNotNull(this.locationManager.resolveId(this.mainId))
        val resolvedMainInfo = LocationInfoCache.getOrNull(resolvedId)
        if (resolvedMainInfo == null) {
            throw IllegalStateException("LocationInfo not found, id=$resolvedId")
        }
        // Moves the listener from the old entry to the new one, so onMainInfoChange stays
        // registered on exactly one cache entry.
        if (this.mainInfo != resolvedMainInfo) {
            this.mainInfo?.onChange?.remove(this.onMainInfoChange)
            resolvedMainInfo.onChange.add(this.onMainInfoChange)
            this.mainInfo = resolvedMainInfo
        }
        val newIsGeoLocation = "#home" == this.mainId && this.locationManager.isGeoLocationEnabled()
            && BuildFlags.isGeoLocationAllowed() && DeviceCapabilities.isHomeGeoAllowed()
        this.isMainGeoLocation = newIsGeoLocation
        val seasonId = this.locationManager.geoLocationInfo.seasonId
        val isStub = this.locationManager.fixedHomeId == null
        val showDeviceTimeZone = this.toShowDeviceTimeZone(checkNotNull(this.mainId))
        val newTimeZone = if (showDeviceTimeZone) TimeUtils.deviceTimeZone() else resolvedMainInfo.timeZone
        val isHome = resolvedMainInfo.id == "#home" || resolvedMainInfo.id == this.locationManager.resolveHomeId()
        val sealedCopy = if (this.threadController.isCurrentThread()) resolvedMainInfo else resolvedMainInfo.copy()
        sealedCopy.seal()

        this.threadController.post {
            if (this.isDisposed) return@post
            this.isDeviceTimeZone = showDeviceTimeZone
            this.timeZone = newTimeZone
            this.isHome = isHome
            this.resolvedId = resolvedId
            val newInfo = LocationInfo(ServerLocationInfo())
            newInfo.setContent(sealedCopy)
            this.info = newInfo
            this.isGeoLocation = newIsGeoLocation
            this.geoLocationSeasonId = seasonId
            this.isStubLocation = isStub
            this.delta.home = eventDelta.home
            // A home change is reported as a full change as well; for example, all = false with
            // home = true yields delta.home = true and delta.all = true.
            this.delta.all = eventDelta.all || eventDelta.home
            this.apply()
        }

        this.weather.locationSelected()
    }

    /**
     * Sends every change gathered since the last call as one event; the delta is cleared before
     * dispatch, so a listener that touches delta starts a fresh one for the next apply.
     */
    fun apply() {
        threadController.assertThread()
        val delta = this.myDelta ?: return
        val event = Event("change", delta)
        this.myDelta = null
        this.onChange.dispatch(event)
    }

    /**
     * Marks the location disposed first so posted blocks already queued return early. The
     * main-thread listeners are then removed in a post, because mainInfo and the manager's signal
     * are handled on the main thread.
     */
    fun dispose() {
        threadController.assertThread()
        this.isDisposed = true
        this.weather.onChange.remove(this.onWeatherChange)
        this.weather.dispose()
        Platform.mainThreadController().post {
            this.mainInfo?.onChange?.remove(this.onMainInfoChange)
            if (this.isListeningToLocationManager) {
                this.locationManager.onChange.remove(this.onLocationManagerChange)
            }
        }
    }

    private fun infoChange() {
        threadController.assertThread()
        this.delta.info = true
        this.apply()
    }

    /**
     * Created on first access and kept until apply; callers set flags on it, then call apply.
     */
    val delta: LocationDelta
        get() {
            if (myDelta != null) return myDelta!!

            myDelta = LocationDelta()

            return myDelta!!
        }

    /**
     * Tells if a device time zone should be used instead of the actual location time zone.
     */
    private fun toShowDeviceTimeZone(id: String): Boolean {
        Platform.mainThreadController().assertThread()
        val resolvedId = checkNotNull(this.locationManager.resolveId(id))
        val locationInfo = LocationInfoCache.getOrNull(resolvedId)
        // True only for "#home" when cached info exists and flags a questionable time region, and
        // the option is not explicitly false; a null option counts as on.
        val result = id == "#home" && locationInfo != null && locationInfo.isQuestionableTimeRegion
            && (GeneralOptions.toShowDeviceTimeZoneForHome != false || GeneralOptions.toShowDeviceTimeZoneForHome == true)
        return result
    }

    /**
     * A geo-located home prefers the season from the manager's geo info, captured at selection,
     * and falls back to info.seasonId when that is null.
     */
    fun getSeasonId(): String? {
        threadController.assertThread()
        if (isGeoLocation) {
            val value = geoLocationSeasonId
            if (value != null) return value
        }
        return info?.seasonId
    }

    /**
     * Returns the resolved id of the main location.
     */
    val mainResolvedId: String? get() {
        // Before any main info is attached the id is resolved through the manager; afterwards the
        // attached entry's id is returned.
        Platform.mainThreadController().assertThread()
        return if (this.mainInfo == null) {
            this.locationManager.resolveId(this.mainId)
        } else {
            this.mainInfo?.id
        }
    }

    /**
     * False when no info or earth position is known; otherwise the shared lazy computer is set to
     * the given GMT time, and night means the sun's altitude is below zero.
     */
    fun isNightAtGmt(value: Long): Boolean {
        threadController.assertThread()
        val info = info ?: return false
        val earthPosition = info.earthPosition ?: return false
        sunMoonStateComputer.setTimeGmt(value)
        val sunMoonState = sunMoonStateComputer.computeSunMoonState(earthPosition)
        return sunMoonState.sunAltitude < 0
    }

    /**
     * Must run on the main thread. It computes everything from the main-thread objects there, then
     * posts the results, and glCallback runs on the threadController thread once they are applied
     * or skipped.
     */
    fun mainSelect(locationId: String, glCallback: HostTask) {
        Platform.mainThreadController().assertThread()
        val id = LocationId.normalizeId(locationId)
        // Reselecting the current normalized id changes nothing, but the callback still runs on
        // the threadController thread.
        if (this.mainId == id) {
            this.threadController.post { glCallback.run() }
            return
        }
        this.mainId = id
        if (!isListeningToLocationManager) {
            isListeningToLocationManager = true
            locationManager.onChange.add(onLocationManagerChange)
        }
        val resolvedId = locationManager.resolveId(this.mainId)
            ?: throw RuntimeException("resolvedId is null")
        val currentMainInfo = LocationInfoCache.getOrNull(resolvedId)
        val newIsGeoLocation = "#home" == this.mainId && locationManager.isGeoLocationEnabled()
            && BuildFlags.isGeoLocationAllowed() && DeviceCapabilities.isHomeGeoAllowed()
        this.isMainGeoLocation = newIsGeoLocation
        val isStub = locationManager.fixedHomeId == null
        val geoLocationSeasonId = locationManager.geoLocationInfo.seasonId
        // A cached entry that exists but is incomplete is rejected before any listener or field is
        // changed; a missing entry is allowed and leaves info unchanged.
        if (currentMainInfo != null && !currentMainInfo.isComplete) {
            throw IllegalStateException("Location.select(), mainInfo is incomplete, id=$resolvedId, skipped")
        }
        this.mainInfo?.onChange?.remove(this.onMainInfoChange)
        this.mainInfo = currentMainInfo
        this.mainInfo?.onChange?.add(this.onMainInfoChange)
        val showDeviceTimeZone = this.toShowDeviceTimeZone(checkNotNull(this.mainId))
        val isHome = (currentMainInfo != null) && (currentMainInfo.id == "#home"
            || currentMainInfo.id == this.locationManager.resolveHomeId())
        // Without cached info there is no zone to read, so the device zone is used, and isHome is
        // false.
        val timeZone = if (showDeviceTimeZone || currentMainInfo == null) TimeUtils.deviceTimeZone() else currentMainInfo.timeZone
        val sealedCopy = if (this.threadController.isCurrentThread()) currentMainInfo else currentMainInfo?.copy()
        sealedCopy?.seal()
        this.threadController.post {
            if (this.isDisposed) {
                glCallback.run()
                return@post
            }
            // Compares the raw id, so a repeated post for the same raw id only runs the callback;
            // an equivalent id in another form still switches.
            if (this.id == locationId) {
                glCallback.run()
                return@post
            }
            this.id = locationId
            this.isHome = isHome
            this.resolvedId = resolvedId
            this.isDeviceTimeZone = showDeviceTimeZone
            this.timeZone = timeZone
            // The check keeps a single registration across repeated selections, since reset is the
            // only place that removes it.
            if (!this.weather.onChange.contains(this.onWeatherChange)) {
                this.weather.onChange.add(this.onWeatherChange)
            }
            if (sealedCopy != null) {
                val newInfo = LocationInfo(ServerLocationInfo())
                newInfo.setContent(sealedCopy)
                this.info = newInfo
            }
            this.isGeoLocation = newIsGeoLocation
            this.isStubLocation = isStub
            this.geoLocationSeasonId = geoLocationSeasonId
            // A selection reports both a full change and a switch, which tells listeners that a
            // different location is now shown.
            this.delta.all = true
            this.delta.switched = true
            this.apply()
            glCallback.run()
        }
        this.weather.locationSelected()
    }

    /**
     * Landscape ids are stored on the city entry, except for a geo-located main location whose
     * city uses "#global": there the choice goes to the manager's geo info and the city stays on
     * "#global". It returns early when the stored value already matches.
     */
    fun mainSelectLandscape(landscapeId: String) {
        Platform.mainThreadController().assertThread()
        val cityId = checkNotNull(this.locationManager.resolveCityIdOrNull(this.mainId))
        val cityInfo = LocationInfoCache.get(cityId)
        val updateWeather = this.isMainGeoLocation && "#global" == cityInfo.findLandscapeId()
        if (updateWeather) {
            val geoLocationInfo = this.locationManager.geoLocationInfo
            if (geoLocationInfo.landscapeId == landscapeId) return
            cityInfo.landscapeId = "#global"
            geoLocationInfo.landscapeId = landscapeId
        } else {
            if (cityInfo.landscapeId == landscapeId) return
            cityInfo.landscapeId = landscapeId
        }
        cityInfo.apply()
        this.locationManager.invalidate()
        this.locationManager.apply()
    }

    /**
     * Convenience shortcut.
     */
    fun requireInfo(): LocationInfo {
        return checkNotNull(info)
    }

    /**
     * Throws IllegalStateException when no main info is attached, for example before the first
     * mainSelect finds a cached entry.
     */
    fun requireMainInfo(): LocationInfo {
        return checkNotNull(mainInfo)
    }

    /**
     * Clears the selection on the threadController thread and reports it as a full switch; mainId,
     * mainInfo and timeZone are left as they were.
     */
    fun reset() {
        threadController.assertThread()
        this.id = null
        this.resolvedId = null
        if (this.info != null) {
            this.info = null
        }
        if (this.weather.onChange.contains(this.onWeatherChange)) {
            this.weather.onChange.remove(this.onWeatherChange)
        }
        this.isGeoLocation = false
        this.isStubLocation = false
        this.geoLocationSeasonId = null
        this.delta.all = true
        this.delta.switched = true
        this.apply()
    }

    fun resolveCityInfo(): LocationInfo? {
        return info?.resolveCityInfo()
    }

    /**
     * Selects the location with the given id on the main thread.
     */
    fun select(locationId: String) {
        select(locationId, object : HostTask {
            override fun run() {}
        })
    }

    /**
     * Always posts, even from the main thread, so mainSelect runs later and never inside the
     * caller's stack.
     */
    fun select(locationId: String, glCallback: HostTask) {
        Platform.mainThreadController().post {
            mainSelect(locationId, glCallback)
        }
    }
}
