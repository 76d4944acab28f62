/*
 * Keeps the shared location info cache in step with what the app uses. Construction installs the
 * host downloaders into the model's location manager. startListening subscribes to cache changes
 * so that landscape items in each delta update LandscapeInfoCollection. purgeUnusedLocations
 * removes cache entries whose ids are not reachable from the home, recent, geo, IP, widget or
 * fixed-home locations, or from their server city ids.
 */
package app.host.startup

import core.Log
import core.Platform
import app.host3.Host
import rs.lib.mp.event.BaseEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import widget.getWidgetRepository
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationInfoDelta
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.widget.WidgetRepository

class LocationCacheManager {
  val locationManager: LocationManager = YoModel.locationManager


  val widgetManager: WidgetRepository

  private var initialized = false
  val weatherIconPicker = WeatherIconPicker()

  init {
    widgetManager = getWidgetRepository()
    // Every new instance replaces the location manager's downloaders with worker-backed ones.
    locationManager.setGeoInfoDownloader(HostGeoInfoDownloader())
    locationManager.setInfoDownloader(HostLocationInfoDownloader())
  }

  /**
   * Returns normalized ids in use: the recent set, the fixed home and IP ids, and every cached
   * entry with station info, a landscape or a name. It then adds the server city id of each
   * gathered id that is cached. City ids are collected in addSet first, because adding to result
   * while iterating it would throw ConcurrentModificationException.
   */
  private fun collectKnownIds(): HashSet<String> {
    val result = collectRecentIds()
    val locationManager = this.locationManager

    val fixedHomeId = locationManager.fixedHomeId
    if (fixedHomeId != null) {
      result.add(LocationId.normalizeId(fixedHomeId))
    }
    val ipLocationInfo = locationManager.ipLocationInfo
    if (ipLocationInfo != null) {
      val ipLocationId = ipLocationInfo.locationId
      if (ipLocationId != null) {
        result.add(LocationId.normalizeId(ipLocationId))
      }
    }
    val it = LocationInfoCache.map.entries.iterator()

    while (it.hasNext()) {
      val entry = it.next()
      val userId = entry.key
      val info = entry.value
      val locationId = LocationId.normalizeId(userId)
      val landscapeId = info.landscapeId
      if (info.stationInfo != null || landscapeId != null || info.hasName()) {
        if (result.contains(locationId)) continue
        result.add(locationId)
      }
    }
    val addSet = HashSet<String>()
    val infosWithServerCityId = result.iterator()
    while (infosWithServerCityId.hasNext()) {
      val id = infosWithServerCityId.next()
      val info2 = LocationInfoCache.getOrNull(id)

      // Ids from recent locations or widgets may have no cache entry; they stay in the result but
      // contribute no city id.
      if (info2 == null) {
        Log.warning("info is null, locationId=" + id + ", fixedHomeId=" + fixedHomeId)
        continue
      }
      val serverCityId = info2.serverInfo.cityId
      if (serverCityId != null) {
         addSet.add(LocationId.normalizeId(serverCityId))
      }
    }
    result.addAll(addSet)
    return result
  }

  /**
   * Ids are added as stored, and only the IP id is normalized; widgets bound to "#home" are
   * skipped because the resolved home id is already included.
   */
  private fun collectRecentIds(): HashSet<String> {
    val result = HashSet<String>()
    result.add(locationManager.resolveHomeId())

    result.addAll(locationManager.recentLocations)
    val geoLocationId = locationManager.geoLocationInfo.locationId
    if (geoLocationId != null && !result.contains(geoLocationId)) {
      result.add(geoLocationId)
    }
    val ipLocationInfo = locationManager.ipLocationInfo
    if (ipLocationInfo != null) {
      // Throws IllegalStateException if IP info exists without a location id.
      val ipLocationId = LocationId.normalizeId(checkNotNull(ipLocationInfo.locationId))
      if (!result.contains(ipLocationId)) {
        result.add(ipLocationId)
      }
    }
    val widgetInfoCollection = widgetManager.getWidgets()
    for (info in widgetInfoCollection) {
      if (info.locationId == "#home") continue
      result.add(info.locationId)
    }
    return result
  }

  /**
   * For each item, makes sure a LandscapeInfo exists, creating and registering one if needed. It
   * then moves the item's new or reload flag onto that info and clears the flag on the item. The
   * new flag wins over reload, each info is applied, and the collection is applied once at the
   * end.
   */
  private fun applyLandscapeItems(delta: LocationInfoDelta) {
    val locationManager = Host.model.locationManager
    val locationId = delta.id
    val items = delta.landscapeItems
    for (item in items) {
      val id = LandscapeServer.resolvePhotoLandscapeId(checkNotNull(item.getShortId()))
      var info = LandscapeInfoCollection.getOrNull(id)
      if (info == null) {
        info = LandscapeInfo(id)
        LandscapeInfoCollection.put(info)
      }

      if (item.isNew()) {
        Log.info("isNew, id=" + item.getShortId())
        item.setNew(false)
        info.isNew = true
        // if for home location, reset notified flag
        val homeId: String? = locationManager.resolveHomeId()
        // Only a new landscape for the resolved home location resets isNotified; a delta for
        // another id leaves it unchanged.
        if (homeId == locationId) {
          info.isNotified = false
        }
      } else if (item.isReloadRequired()) {
        Log.info("isReloadPending, id=" + item.getShortId())
        item.setReloadRequired(false)
        info.isRedownloadPending = true
      }
      info.apply()
    }

    LandscapeInfoCollection.apply()
  }

  /**
   * The finally block resets purging even when purgeUnknownIds throws, for example when it tries
   * to delete home.
   */
  fun purgeUnusedLocations() {
    purging = true
    try {
      purgeUnknownIds()
    } finally {
      purging = false
    }
  }

  private fun purgeUnknownIds() {
    val knownIds = collectKnownIds()
    val infoMap: Map<String, LocationInfo> =
      LocationInfoCache.map as Map<String, LocationInfo>
    val toDeleteList = ArrayList<String>()

    for (locationId in infoMap.keys!!) {
      val k = LocationId.normalizeId(locationId)

      if (!knownIds.contains(k)) {
        if(LocationId.normalizeId("2640729") == LocationId.normalizeId(k)) continue
        toDeleteList.add(k)
      }
    }
    if (toDeleteList.isEmpty()) return

    Log.info("purgeLocations: unused " + toDeleteList.size + " of " + infoMap.size)
    val count = toDeleteList.size
    for (i in 0 until count) {
      val locationId = LocationId.stripGn(toDeleteList.get(i))
      val info = infoMap.get(locationId) as LocationInfo
      Log.info("location purged, id=${locationId}")
      // Deleting home throws, but entries already removed earlier in this loop stay removed.
      if (info.id == locationManager.resolveHomeId()) {
        throw IllegalStateException("Attempt to delete home")
      }

      LocationInfoCache.remove(info)
      val id = info.serverInfo.id
      if (id == "gn:2640729") {
        throw IllegalStateException("removing Oxford")
      }
    }


  }

  /**
   * Events must carry a LocationInfoCache.Delta as data; the casts throw for any other payload.
   */
  private val locationInfoListener: ObjectEventListener<BaseEvent> = object : ObjectEventListener<BaseEvent> {
    override fun onEvent(value: BaseEvent) {
      Platform.getMainThread().assertThread()
      val delta = (value as Event).data as LocationInfoCache.Delta
      Log.info("onLocationInfoCacheChange(), delta...\n" + delta)
      val infoDeltas = delta.infoDeltas
      for (d in infoDeltas) {
        applyLandscapeItems(d)
      }
    }

  }
  /**
   * A second call throws, so each instance subscribes at most once and no delta is handled twice.
   */
  fun startListening() {
    if (initialized) {
      throw IllegalStateException("Already initialized")
    }
    initialized = true

    LocationInfoCache.onChange.add(locationInfoListener)
  }

  companion object {
    @JvmField
    var widgetWarm = false

    /** True while unused locations are being removed from the cache. */
    @Volatile
    var purging = false
  }
}
