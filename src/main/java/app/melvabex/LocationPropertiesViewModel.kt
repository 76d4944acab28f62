/*
 * Holds the state of a location's properties screen and pushes it to the view through signals and
 * observable properties. setup stores the permission context, and initialize must run before the
 * other calls because locationId is lateinit; it fills the home section, menu, info, landscape
 * name and season. Each edit writes to the location manager or the cached LocationInfo, marks the
 * shared LocationResult and re-dispatches only the state it touched. handleBack hands out the
 * accumulated result, and release drops every listener.
 */
package app.melvabex

import androidx.lifecycle.ViewModel
import events.PermissionEvent
import events.ToastEvent
import i18n.Localizer
import landscape.storage.PermissionCallback
import landscape.storage.StoragePermission
import locationstate.HomeSection
import locationstate.InfoState
import locationstate.LocationMenu
import locationstate.SeasonInfo
import permissions.LocationPermissions
import permissionui.PermissionContext
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObservableProperty
import time.TimeUtils
import ui.DialogState
import uievent.UiEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.climate.SeasonMap

/**
 * The location screen: the home location's current-location switch, the name, the landscape and
 * the season of a location; what changed goes back as a [LocationResult] on back.
 */
class LocationPropertiesViewModel : ViewModel() {
    private val landscapeId = MotionSignal<String>()
    private val homeSection = ObservableProperty(HomeSection())
    private val activityEvents = MotionSignal<UiEvent>()
    private val toasts = MotionSignal<ToastEvent>()
    private val permissionEvents = MotionSignal<PermissionEvent>()
    private val dialogStates = MotionSignal<DialogState>()
    private val resultEvents = MotionSignal<LocationResult>()
    private val menuState = ObservableProperty(LocationMenu())
    private val renameEvents = MotionSignal<String>()
    private val landscapeName = MotionSignal<String>()
    private val seasonInfo = MotionSignal<SeasonInfo>()
    private val seasonIndex = MotionSignal<Int>()
    private val seasonOverrideRequests = MotionSignal<String>()
    private val locations = MotionSignal<List<String>>()
    private val infoState = MotionSignal<InfoState>()
    /**
     * One result object gathers the flags for the whole screen visit; handleBack dispatches this
     * same instance, so a flag once set stays set.
     */
    private val result = LocationResult()
    private lateinit var permissionContext: PermissionContext
    /**
     * Set by initialize; any getter or edit that reads it earlier throws.
     */
    private lateinit var locationId: String

    private val locationManager get() = YoModel.locationManager

    /**
     * Looked up again on every access after resolving the id to a city id, so each edit writes to
     * whatever object the cache returns at that moment.
     */
    private val info: LocationInfo get() = LocationInfoCache.get(locationManager.resolveCityId(locationId))

    /**
     * Both sides are resolved before comparing, so an alias of the home location also counts as
     * home.
     */
    private val isHome: Boolean get() = locationManager.resolveId(locationId) == locationManager.resolveHomeId()

    fun getLandscapeId(): MotionSignal<String> = landscapeId

    fun getHomeSection(): ObservableProperty<HomeSection> = homeSection

    fun getActivityEvents(): MotionSignal<UiEvent> = activityEvents

    fun getToasts(): MotionSignal<ToastEvent> = toasts

    fun getPermissionEvents(): MotionSignal<PermissionEvent> = permissionEvents

    fun getDialogStates(): MotionSignal<DialogState> = dialogStates

    fun getResultEvents(): MotionSignal<LocationResult> = resultEvents

    fun getMenuState(): ObservableProperty<LocationMenu> = menuState

    fun getRenameEvents(): MotionSignal<String> = renameEvents

    fun getLandscapeName(): MotionSignal<String> = landscapeName

    fun getSeasonInfo(): MotionSignal<SeasonInfo> = seasonInfo

    fun getSeasonIndex(): MotionSignal<Int> = seasonIndex

    fun getSeasonOverrideRequests(): MotionSignal<String> = seasonOverrideRequests

    fun getLocations(): MotionSignal<List<String>> = locations

    fun getInfoState(): MotionSignal<InfoState> = infoState

    fun getLocationId(): String = locationId

    fun setup(context: PermissionContext) {
        permissionContext = context
    }

    fun initialize(args: LocationArguments) {
        locationId = args.locationId
        // Stored on the result before any edit, so even an unchanged result names its location.
        result.locationId = locationId
        updateLocation()
        // May dispatch an empty name here, with the real name following once the landscape
        // manifest loads.
        landscapeName.dispatch(formatLandscapeName())
        updateSeason()
        locations.dispatch(listOf(locationId))
    }

    fun handleBack() {
        // Dispatched even when nothing changed, with both flags still false.
        resultEvents.dispatch(result)
    }

    /**
     * Uses the nullable lookups, giving false when no city id or cached info exists instead of
     * going through info.
     */
    fun hasWeather(): Boolean = LocationInfoCache.getOrNull(locationManager.resolveCityIdOrNull(locationId)) != null

    fun getCurrentLandscapeId(): String = YoModel.landscapeManager.findLandscapeIdForLocationId(locationId)

    fun onLandscapeClicked() {
        activityEvents.dispatch(UiEvent(12))
    }

    fun onLandscapeSelected(id: String) {
        // Saved before the name is formatted, so resolveLandscapeIdForLocationId is asked after
        // the new id has been applied.
        info.landscapeId = id
        save()
        result.locationChanged = true
        landscapeId.dispatch(id)
        landscapeName.dispatch(formatLandscapeName())
    }

    fun requestRename() {
        renameEvents.dispatch(info.name)
    }

    /**
     * Only the renamed flag is set; updateLocation then refreshes the home section name and the
     * info title.
     */
    fun rename(name: String) {
        info.name = name
        save()
        result.locationRenamed = true
        updateLocation()
    }

    fun setAsHome() {
        // Geolocation is switched off together with the home change, and one apply commits both.
        locationManager.selectHomeLocation(info)
        locationManager.setGeoLocationOn(false)
        locationManager.apply()
        result.locationChanged = true
        updateLocation()
    }

    /**
     * Turning the current location on asks for the location permission first; a refusal shows that
     * location access is restricted.
     */
    fun setUseCurrentLocation(on: Boolean) {
        // Turning off, or turning on with the permission already held, applies at once without a
        // request.
        if (!on || LocationPermissions.INSTANCE.hasLocationPermission()) {
            applyUseCurrentLocation(on)
            return
        }
        val callback = object : PermissionCallback {
            override fun onPermissionResult(grantResults: IntArray) {
                if (LocationPermissions.isGranted(grantResults)) {
                    applyUseCurrentLocation(true)
                } else {
                    // Geolocation was never changed, so re-dispatching the home section puts the
                    // switch back to off.
                    updateLocation()
                    dialogStates.dispatch(DialogState())
                }
            }
        }
        permissionEvents.dispatch(PermissionEvent(listOf(StoragePermission.LOCATION), REQUEST_LOCATION, callback))
    }

    private fun applyUseCurrentLocation(on: Boolean) {
        locationManager.setGeoLocationOn(on)
        locationManager.apply()
        result.locationChanged = true
        updateLocation()
        // Re-dispatches the same single id so location listeners refresh after the switch.
        locations.dispatch(listOf(locationId))
    }

    /**
     * Turning the override on asks for confirmation first; turning it off goes back to the
     * season of the location's climate.
     */
    fun setSeasonOverride(on: Boolean) {
        // An override is on exactly when seasonId is non-null; a request for the state already
        // held does nothing.
        if (on == (info.seasonId != null)) return
        if (on) {
            // Turning on only asks for confirmation with the location name; seasonId stays null
            // until selectSeason runs.
            seasonOverrideRequests.dispatch(info.name)
            return
        }
        // With seasonId cleared, findSeason falls back to the climate's season for today.
        info.seasonId = null
        save()
        result.locationChanged = true
        updateSeason()
    }

    fun onSeasonOverrideConfirmed() {
        // Preselects the shown season; indexOf gives -1 when that season is not in SEASONS.
        seasonIndex.dispatch(SeasonMap.SEASONS.indexOf(findSeason()))
    }

    fun onSeasonClicked() {
        onSeasonOverrideConfirmed()
    }

    fun onSeasonRowClicked() {
        onSeasonOverrideConfirmed()
    }

    fun selectSeason(index: Int) {
        // index must lie within SEASONS, or the array access throws.
        info.seasonId = SeasonMap.SEASONS[index]
        save()
        result.locationChanged = true
        updateSeason()
    }

    fun release() {
        // Both signals and properties are cleared, so later dispatches from pending callbacks
        // reach no listener.
        for (signal in listOf(landscapeId, homeSection, activityEvents, toasts, permissionEvents, dialogStates, resultEvents, menuState, renameEvents, landscapeName, seasonInfo, seasonIndex, seasonOverrideRequests, locations, infoState)) {
            signal.removeAll()
        }
    }

    private fun updateLocation() {
        val home = isHome
        // The geolocation flag is shown only for the home location; for other locations it is
        // false whatever the manager holds.
        homeSection.setValue(HomeSection(home, home && locationManager.isGeoLocationEnabled(), info.name))
        menuState.setValue(LocationMenu(true, !home))
        // A null subtitle becomes an empty string.
        infoState.dispatch(InfoState(!home, info.formatTitle(), info.formatSubtitle() ?: ""))
    }

    private fun updateSeason() {
        val season = findSeason()
        // A season with no entry in SEASON_NAMES is translated by its raw id; the second value
        // tells whether an override is on.
        seasonInfo.dispatch(SeasonInfo(Localizer.translate(SeasonMap.SEASON_NAMES[season] ?: season), info.seasonId != null))
    }

    /**
     * The chosen season, else the climate's season today.
     */
    private fun findSeason(): String {
        // The date is taken in the location's own time zone, so near midnight the season can
        // differ from the device's; when the map finds no season, summer is used.
        val now = TimeUtils.now(info.timeZone)
        return info.seasonId ?: info.getSeasonMap().findSeason(TimeUtils.getMonth(now) + 1, TimeUtils.getDayOfMonth(now)) ?: SeasonMap.SUMMER
    }

    private fun formatLandscapeName(): String {
        val id = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
        // A server landscape not opened yet has its name in its manifest: the name follows its load.
        if (LandscapeInfoCollection.getOrNull(id)?.hasManifest != true && LandscapeServer.isLandscapeUrl(id)) {
            val task = LandscapeManifestLoadTask(id)
            // The name is dispatched only if the load succeeded and the location still resolves to
            // the same landscape, so a late load cannot overwrite the name of a newer choice.
            task.onFinishSignal.once {
                if (task.isSuccess && id == YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)) landscapeName.dispatch(LandscapeInfoCollection.get(id).manifest.name ?: id)
            }
            task.start()
            return ""
        }
        // Without a loaded manifest or a manifest name, the landscape id itself is shown.
        return LandscapeInfoCollection.getOrNull(id)?.takeIf { it.hasManifest }?.manifest?.name ?: id
    }

    private fun save() {
        // The info is applied first, then the manager is invalidated and applied so it picks up
        // the change.
        info.apply()
        locationManager.invalidate()
        locationManager.apply()
    }

    companion object {
        private const val REQUEST_LOCATION = 1
    }
}
