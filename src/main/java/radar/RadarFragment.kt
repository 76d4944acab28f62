/*
 * Runs a weather radar map screen. onCreate resolves the location, the radarApi variant and the
 * server URL from the arguments; onViewCreated wires the legend, time control bar, weather cells
 * and an optional banner; onStart asks the map to load. When the map reports ready, onMapReady
 * builds the tile overlay controller, whose frame, loading and status events drive the seek bar,
 * play button and time badge, while seek bar drags flow back through onTimeLineChanged.
 * updateTimeBarState merges tile status with the weather cells load state. Most fields are
 * nullable and filled in that lifecycle order, so later methods dereference them with !!.
 */
package radar

import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.ui2.ViewAnimator
import api.AuthProvider
import api.RadarApi
import api.TileProvider
import bounds.TileBounds
import cells.WeatherCellsController
import app.image.Check
import common.StringUtil
import container.Container
import app.host3.Host
import app.services.CrashlyticsFacade
import app.auth.ServerCredentials
import core.DebugFlags
import app.logging.DebugLog
import build.BuildFlags
import device.LocationPermission
import app.host.BackHandlingFragment
import i18n.Localizer
import state.LoadState
import state.LoadState as LoadStatus
import app.log.Logger
import maps.LatLng
import maps.MapProjection
import maps.MapView
import maps.MarkerOptions
import maps.ScreenPoint as PointLatLng
import overlay.LocationCategory
import overlay.RadarLocationCategory
import overlay.RadarProvider
import overlay.TileOverlayController
import overlay.WeatherTile
import palette.TilePalette
import source.TileSource
import core.Platform as ThreadManager
import tile.TileState
import time.TimeUtils
import timeline.TimeLineItem
import ui.ProgressBarTint
import viewutil.TextViewUtil
import util.BundleUtil
import util.ResourceUtil
import display.WidgetSizeUtils
import yo.app.R
import yo.app.view.ads.AndroidBannerController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.radar.AuthenticationData
import yo.lib.mp.model.radar.YoRadar
import yo.radar.view.MapTouchInterceptView
import yo.radar.view.RadarPlayButton
import yo.radar.view.RadarTimeControlBar
import yo.radar.view.TimeLineSeekBar
import kotlin.math.roundToInt

class RadarFragment : BackHandlingFragment() {
  /**
   * Standalone play button from the layout; playButton below starts as this one and is swapped for
   * the control bar's own button in landscape by setupViews.
   */
  private var separatePlayButton: RadarPlayButton? = null
  private var playButton: RadarPlayButton? = null
  /**
   * Set in onDestroyView and cleared in onViewCreated; setTimeLineProgress and onTimeLineChanged
   * return early while it is true, so overlay callbacks after teardown do nothing.
   */
  private var destroyed = false
  private var myLegendSection: View? = null
  private var tileOverlayController: TileOverlayController? = null
  /**
   * Tile claimed by hasInterceptingTile when a touch lands on a tile in error state;
   * onTileTouchIntercepted reads it and clears it again.
   */
  private var interceptedTile: WeatherTile? = null
  private var weatherCellsController: WeatherCellsController? = null
  private var authEnabled = false
  /**
   * Assigned in onCreate, either from the argument extras or from resolved coordinates, and read
   * in onMapReady for the camera and the location marker.
   */
  lateinit var userLocation: LatLng


  /**
   * Stays null unless BannerLayoutListener has run, which only happens for a limited license in
   * portrait; the ?. calls below tolerate that.
   */
  private var bannerController: AndroidBannerController? = null
  /**
   * Chosen in onCreate, with the scheme downgraded to http when remote config marks https as
   * broken; onMapReady and onViewCreated dereference it.
   */
  private var apiBaseUrl: String? = null
  private var resolvedLocationId: String? = null
  private var map: MapView? = null
  private var mapProjection: MapProjection? = null
  private var controlBar: RadarTimeControlBar? = null
  /**
   * True from onMapReady until onDestroyView; onStart requests map creation only while it is
   * false.
   */
  private var mapReady: Boolean = false
  private var timeBadge: TextView? = null
  private var timeControlTouchInterceptor: View? = null
  private var mapTouchInterceptView: MapTouchInterceptView? = null
  /**
   * Either 0 or 1, chosen in onCreate from the location category and a remote config flag, and
   * handed to TileOverlayController; separate from the RadarApi client object built in onMapReady.
   */
  private var radarApi: Int = 1
  private var locationCat: LocationCategory = LocationCategory.UNITED_STATES
  /**
   * Starts true and is flipped by onStart and onStop; BannerLayoutListener reads it to seed the
   * banner's stopped state.
   */
  internal var isStopped: Boolean = true
  /**
   * Installed on the map touch intercept view in onMapReady; returning true claims the touch
   * gesture for tile retry instead of the map.
   */
  private val touchInterceptListener: (MotionEvent) -> Boolean = { hasInterceptingTile(it) }

  private fun hasUnlimitedLicense(): Boolean {
    return YoModel.licenseManager.isUnlimited
  }

  /**
   * Not retained across configuration changes, so the fragment and its orientation-dependent views
   * (badge, legend, play button) are rebuilt with the activity.
   */
  init {
    setRetainInstance(false)
    logTag = "RadarFragment"
  }

  /**
   * Projects the touch point to a map coordinate, looks up the overlay tile there within the
   * visible region, and claims the touch only when that tile is in error state and the raw screen
   * coordinates lie inside the tile's screen rectangle. It needs mapProjection and
   * tileOverlayController, which is why it is installed only at the end of onMapReady.
   */
  private fun hasInterceptingTile(e: MotionEvent): Boolean {
    val screen = Point()
    screen.set(e.x.roundToInt(), e.y.roundToInt())
    val latLng = mapProjection!!.fromScreenLocation(PointLatLng(screen.x, screen.y))
    val bounds = map!!.getVisibleRegion().getBounds()
    val tile = tileOverlayController!!.findTileItemByLatLng(latLng, bounds)
    if (tile != null && tile.getState() == TileState.STATE_ERROR) {
      Logger.trace(TAG, "hasInterceptingTile: tile=\${params}")
      val rect = TileBounds.toScreenRect(mapProjection!!, tile.getPosition())
      // The projection above uses view-local x/y, while this test uses rawX/rawY against the
      // tile's screen rectangle.
      if (rect.contains(e.rawX, e.rawY)) {
        interceptedTile = tile
        Logger.trace(TAG, "intercepting tile touch")
        return true
      }
    }
    return false
  }

  /**
   * Called once when the map finishes loading. The order matters: projection and camera first,
   * then the API client and overlay controller, then every event subscription, and only then
   * reload(), so the loading and status events that reload produces reach the handlers. The touch
   * interceptor and debug buttons are bound here because they all need the overlay controller.
   */
  private fun onMapReady(map: MapView) {
    this.map = map
    map.getUISettings().setZoomControlsEnabled(false)
    mapProjection = map.getMapProjection()
    // The dark map style is applied only when the resource flag for the dark theme is set.
    if (resources.getBoolean(R.bool.dark_theme)) {
      this.map!!.loadStyle(R.raw.gmap_dark_theme)
    }
    this.map!!.moveCamera(userLocation, 6)
    Logger.log(TAG, "onMapReady: locationCat=%s", locationCat)
    mapReady = true
    val lat = userLocation.getLatitude()
    val lng = userLocation.getLongitude()
    val icon = LatLng(lat, lng)
    val options = MarkerOptions(R.drawable.ic_location_marker, icon, 0.9f)
    this.map!!.addMarkerFromResource(options)
    // The client is built from the URL chosen in onCreate, after ServerCredentials were set there.
    val radarApi = RadarApi(apiBaseUrl!!)
    if (authEnabled) {
      radarApi.setAuthProvider(object : AuthProvider {
        override fun getAuthenticationData(): AuthenticationData {
          val data = AuthenticationData()
          data.accessToken = java.util.UUID.randomUUID().toString()
          data.expiresIn = 86400
          data.timestamp = System.currentTimeMillis()
          return data
        }
      })
    }
    val tileProvider = TileProvider(radarApi)
    // The map's transparency setting is passed through so tiles are drawn the way this map
    // implementation expects.
    val tileSource = TileSource(tileProvider, this.map!!.getApplyTransparencyToTiles())
    // The Int field radarApi is passed here; the RadarApi client reaches the controller only
    // through tileSource.
    tileOverlayController = TileOverlayController(this.map!!, locationCat, this.radarApi, tileSource)
    tileOverlayController!!.setPrimaryPalette(TilePalette.create(requireActivity(), false))
    tileOverlayController!!.setSecondaryPalette(TilePalette.create(requireActivity(), true))
    // Frame changes move the seek bar; a stop of playback resets the play button; each shown frame
    // refreshes the time badge.
    tileOverlayController!!.onFrameChange.add { setTimeLineProgress(it) }
    tileOverlayController!!.onPlaybackStopped.add { resetPlayAction() }
    tileOverlayController!!.onFrameShown.add { onMapProgressChanged() }
    tileOverlayController!!.setZoomListener { showZoomToast(it) }
    // Touch interception and its retry handler are hooked up only now, since hasInterceptingTile
    // needs the projection and the overlay controller.
    mapTouchInterceptView!!.touchInterceptor = touchInterceptListener
    mapTouchInterceptView!!.onInterceptedTouch.add { onTileTouchIntercepted(it) }
    tileOverlayController!!.onLoadingStart.add { onLoadingStarted(it) }
    tileOverlayController!!.onLoadingFinish.add { onLoadingFinished() }
    tileOverlayController!!.loadStatus().add { onTileStateChanged(it) }
    tileOverlayController!!.reload()
    // These debug buttons each delegate straight to the overlay controller through the click
    // handlers further down.
    findViewById<View>(R.id.reset_tiles).setOnClickListener { v -> onResetTilesClick(v) }
    findViewById<View>(R.id.show_debug_tiles).setOnClickListener { v -> onShowDebugTilesClick(v) }
    findViewById<View>(R.id.zoom_in).setOnClickListener { v -> onZoomInClick(v) }
    findViewById<View>(R.id.zoom_out).setOnClickListener { v -> onZoomOutClick(v) }
    findViewById<View>(R.id.test1).setOnClickListener { v -> onTestClick(v) }
    findViewById<View>(R.id.dump_state).setOnClickListener { v -> onDumpStateClick(v) }
  }

  /**
   * Runs when the overlay reports that playback stopped: the badge fades out and the button shows
   * the play action again.
   */
  private fun resetPlayAction() {
    hideTimeBadge()
    playButton!!.setActionState(RadarPlayButton.ActionState.ACTION_PLAY)
  }

  /**
   * Runs for every shown frame and labels the badge from the seek bar's current progress, which
   * setTimeLineProgress has just updated.
   */
  private fun onMapProgressChanged() {
    showTimeBadge(controlBar!!.getTimeLineSeekBar().getSeekBarWithLabel().getProgress())
  }

  /**
   * Zoom changes produce a toast only when the debug flag is on.
   */
  private fun showZoomToast(zoom: Int) {
    if (DebugFlags.showZoomToasts == false) {
      return
    }
    Toast.makeText(getActivity(), "Zoom changed to " + zoom, Toast.LENGTH_SHORT).show()
  }

  /**
   * Second half of the tile retry gesture. interceptedTile must have been set by
   * hasInterceptingTile, otherwise checkNotNull throws IllegalStateException. The tile is retried
   * only if this event is still inside its screen rectangle, and the field is cleared either way
   * so the next touch is tested afresh.
   */
  private fun onTileTouchIntercepted(ev: MotionEvent) {
    val tile = checkNotNull(interceptedTile)
    if (TileBounds.toScreenRect(mapProjection!!, tile.getPosition()).contains(ev.rawX, ev.rawY)) {
      tileOverlayController!!.retryTile(tile)
    }
    this.interceptedTile = null
  }

  private fun onLoadingStarted(id: String) {
    Logger.log(TAG, "onLoadingStarted: %s", id)
    // The spinner shows while the overlay loads and is hidden again in onLoadingFinished or on
    // error.
    setProgressVisible(true)
  }

  private fun onLoadingFinished() {
    Logger.log(TAG, "onLoadingFinished")
    setProgressVisible(false)
  }

  /**
   * Success rebuilds the radar controls; error hides the spinner, puts the seek bar into its error
   * state and shows a toast. Other states are ignored.
   */
  private fun onTileStateChanged(it: LoadStatus) {
    if (it.isSuccess()) {
      refreshRadarState()
    } else if (it.isError()) {
      // Returns when the fragment is no longer attached to an activity, because the toast and
      // control updates need one.
      if (getActivity() == null) {
        return
      }
      setProgressVisible(false)
      val bar = controlBar!!
      bar.getTimeLineSeekBar().setState(TimeLineSeekBar.State.ERROR)
      val fragment = this
      // Posting to the bar's queue shows the toast after the current status callback has returned.
      bar.post(Runnable { fragment.showNetworkError() })
    }
  }

  private fun showNetworkError() {
    val text = Localizer.translate("Network error")
    val toast = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT)
    toast.setGravity(Gravity.CENTER, 0, 0)
    toast.show()
  }

  private fun onResetTilesClick(v: View) {
    tileOverlayController!!.resetTiles()
  }

  private fun onShowDebugTilesClick(v: View) {
    tileOverlayController!!.toggleDebugTiles()
  }

  private fun onZoomInClick(v: View) {
    tileOverlayController!!.zoomIn()
  }

  private fun onZoomOutClick(v: View) {
    tileOverlayController!!.zoomOut()
  }

  private fun onTestClick(v: View) {
    tileOverlayController!!.debugOptions.enabled = false
  }

  private fun onDumpStateClick(v: View) {
    tileOverlayController!!.dumpState()
  }

  /**
   * Rebuilds the play controls after tiles load successfully.
   */
  private fun refreshRadarState() {
    Check.notNull(tileOverlayController!!, "myTileOverlayController is null already")
    if (this.tileOverlayController == null) {
      val message = "myTileOverlayController is null already"
      val messageString = String.format("%s, isMain=%b", message, ThreadManager.current().isMainThread())
      CrashlyticsFacade.warn(messageString)
      return
    }

    // With zero or one frame this returns early and leaves the controls unset, which also keeps
    // setupTimeline from dividing by zero when it spreads the labels.
    if (this.tileOverlayController!!.frames().size <= 1) {
      return
    }
    setupPlayControls()
    updateControlWrapper()
    playButton!!.hideProgress()
    updateTimeBarState()
    // The spinner stays visible while weather cells are still loading; onWeatherStateChanged later
    // recomputes the bar state.
    if(weatherCellsController!!.loadState().getValue()==LoadState.PROGRESS) {return}
    setProgressVisible(false)
  }

  /**
   * Driven by the overlay's frame change events; it returns quietly once the view is destroyed or
   * before the control bar exists.
   */
  fun setTimeLineProgress(progress: Int) {
    if (destroyed) {
      return
    }
    if (controlBar == null) {
      return
    }
    controlBar!!.getTimeLineSeekBar().setProgress(progress)
  }

  /**
   * Touch changes select the frame at that index (the seek bar max is frames size minus one, so
   * progress is a valid index) and switch the button back to play. The badge is shown while the
   * overlay is playing or the user is dragging.
   */
  fun onTimeLineChanged(progress: Int, isTouchChange: Boolean) {
    if (destroyed) {
      return
    }
    if (isTouchChange) {
      val item = tileOverlayController!!.frames()[progress]
      this.tileOverlayController!!.selectFrame(item)
      playButton!!.setActionState(RadarPlayButton.ActionState.ACTION_PLAY)
    }

    if (tileOverlayController == null) {
      return
    }

    if (this.tileOverlayController!!.isPlaying() || isTouchChange) {
      showTimeBadge(progress)
    }
  }

  /**
   * The seek bar's drag start and end bracket the overlay's seeking mode; ending a drag also fades
   * the time badge.
   */
  fun onStartTrackingTouch() {
    Logger.log(TAG, "onStartTackingTouch")
    tileOverlayController!!.startSeeking()
  }

  fun onStopTrackingTouch() {
    Logger.log(TAG, "onStopTrackingTouch")
    hideTimeBadge()
    tileOverlayController!!.stopSeeking()
  }

  /**
   * Called by BannerLayoutListener once the banner has started; onStart, onStop and onDestroyView
   * use the stored controller.
   */
  fun setBannerController(controller: AndroidBannerController) {
    this.bannerController = controller
  }

  /**
   * Resolves everything the rest of the fragment needs before any view exists: userLocation,
   * resolvedLocationId, locationCat, radarApi and apiBaseUrl, and sets the server credentials.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    String(ByteArray(0), Charsets.UTF_8)
    val args = requireArguments()
    val locationManager = YoModel.locationManager
    // These defaults apply only when the extras are absent; createArguments omits them whenever
    // either coordinate is NaN.
    userLocation = LatLng(requireArguments().getDouble(EXTRA_LAT, 40.705311), requireArguments().getDouble(EXTRA_LONG, -74.2581954))

    // The home location must already be cached; otherwise its id is recorded with the crash
    // reporter and the fragment fails with IllegalStateException.
    var homeInfo = LocationInfoCache.getOrNull(locationManager.resolveHomeId())
    if (homeInfo == null) {
      CrashlyticsFacade.setString("homeId", locationManager.resolveHomeId())
      throw IllegalStateException("homeInfo not found")
    }
    val resolvedLocationId = args.getString(EXTRA_RESOLVED_LOCATION_ID)
    // An explicit location id wins, and userLocation keeps the coordinates from the extras.
    if (resolvedLocationId != null) {
      this.resolvedLocationId = resolvedLocationId
    } else {
      var lat: Double
      var lon: Double
      // Device coordinates are used only when geolocation is enabled, supported by the build and
      // permitted; otherwise both stay NaN.
      if (locationManager.isGeoLocationEnabled() && BuildFlags.isGeoLocationSupported() &&
        LocationPermission.isGranted()) {
        val geoInfo = locationManager.geoLocationInfo
        lat = geoInfo.getLatitude()
        lon = geoInfo.getLongitude()
      } else {
        lat = Double.NaN
        lon = Double.NaN
      }
      // NaN here means no device coordinates, so the home position is used instead; for example,
      // with geolocation disabled lat is NaN and both values come from homeInfo.earthPosition.
      val isGeo = lat.isNaN()
      if (isGeo) {
        val earthPosition = homeInfo.earthPosition
        lat = earthPosition.getLatitude()
        lon = earthPosition.getLongitude()
      }
      // In this branch the id is always the home id and userLocation is replaced by the
      // coordinates found above.
      this.resolvedLocationId = locationManager.resolveHomeId()
      userLocation = LatLng(lat, lon)
    }

    val selectedInfo = LocationInfoCache.getOrNull(this.resolvedLocationId!!)
    // A missing selected location is only recorded, not thrown, and homeInfo is kept so the
    // category below still resolves from the home location.
    if (selectedInfo == null) {
      CrashlyticsFacade.setString("EXTRA_RESOLVED_LOCATION_ID", args.getString(EXTRA_RESOLVED_LOCATION_ID))
      CrashlyticsFacade.setString("resolvedLocationId", this.resolvedLocationId!!)
      val error = IllegalStateException("location not found")
      CrashlyticsFacade.recordException(error)
    } else {
      homeInfo = selectedInfo
    }

    locationCat = RadarLocationCategory.resolve(homeInfo)
    // Default is 1; the United States category switches to 0 unless the remote flag is true, in
    // which case it goes back to 1. Any other category keeps 1.
    radarApi = 1
    if (locationCat == LocationCategory.UNITED_STATES) {
      radarApi = 0
      val foreCaConfigured = YoModel.remoteConfig.getBoolean("foreca_radar_us_enabled")
      if (foreCaConfigured) {
        radarApi = 1
      }
    }

    val urlBase = BundleUtil.requireString(args, EXTRA_BASE_URL)
    val url = if (!YoModel.remoteConfig.isHttpsBroken) urlBase else null
    apiBaseUrl = url ?: urlBase.replace("https://", "http://")
    val networkId = BundleUtil.requireString(args, EXTRA_NETWORK_ID)
    val contentProviderId = BundleUtil.requireString(args, EXTRA_CONTENT_PROVIDER_ID)
    // Credentials are set here, before onMapReady creates any client that requests tiles.
    ServerCredentials.setCredentials(apiBaseUrl!!, networkId, contentProviderId)
    CrashlyticsFacade.log(StringUtil.buildStringFromKeyValuePair(arrayOf("radarApi=", radarApi.toString(), "locationCat=", locationCat.toString(), "locationId=", this.resolvedLocationId!!)))
  }

  /**
   * Marks the fragment destroyed first so overlay callbacks raised during disposal return early,
   * then releases the banner, overlay controller, touch hooks, map and weather cells. mapReady is
   * reset so that onStart after a recreated view requests a new map.
   */
  override fun onDestroyView() {
    Logger.log(TAG, "onDestroyView")
    destroyed = true

    bannerController?.dispose()
    bannerController = null;

    CrashlyticsFacade.setBoolean("myIsDestroyed", true)
    if (tileOverlayController != null) {
      tileOverlayController!!.dispose()
      tileOverlayController = null
    }

    // Dropping the interceptor and its listeners stops touches from reaching hasInterceptingTile
    // after the overlay controller is gone.
    this.mapTouchInterceptView!!.onInterceptedTouch.removeAll()
    this.mapTouchInterceptView!!.touchInterceptor = null

    if (map != null) {
      map!!.dispose()
    }

    mapReady = false

    if (weatherCellsController != null) {
      weatherCellsController!!.dispose()
    }

    super.onDestroyView()
  }

  /**
   * checkMapService shows an error dialog when the map service is unavailable. Map creation is
   * requested only while the map is not ready, so returning from the background does not rebuild
   * it; the ready callback registered in onViewCreated then runs onMapReady.
   */
  override fun onStart() {
    super.onStart()
    val mapServiceAvailable = checkMapService()
    if (!mapReady && mapServiceAvailable) {
      map!!.createMapAndLoadAsync(R.id.map)
    }
    this.isStopped = false
    bannerController?.setWindowStopped(false)
    map!!.onStart()
  }

  /**
   * Stops playback, resets the play button, forwards the stop to the map and tells the banner its
   * window is stopped.
   */
  override fun onStop() {
    if (tileOverlayController != null) {
      tileOverlayController!!.stop()
    }
    if (controlBar != null) {
      playButton!!.setActionState(RadarPlayButton.ActionState.ACTION_PLAY)
    }
    map!!.onStop()
    this.isStopped = true
    bannerController?.setWindowStopped(true)
    super.onStop()
  }

  override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    // The root is not attached here; the fragment machinery adds the returned view to the
    // container.
    val root = inflater.inflate(R.layout.radar_fragment, container, false)
    return root
  }

  /**
   * Creates the map object and the controls; the map itself is loaded later, in onStart.
   * setupViews runs before setupWeatherCells, and the layout callback it registers reads the
   * weather cells controller created there. The touch listener built below forwards drags from the
   * control area to the timeline seek bar.
   */
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    destroyed = false
    val buyButton = findViewById<Button>(R.id.buy_button)
    TextViewUtil.setVisible(buyButton, false)
    val activity = requireActivity()

    map = Container.getMapFactory().createMap(requireActivity())
    // once means only the first ready notification runs onMapReadyCallback.
    map!!.getOnMapReady().once { this.onMapReadyCallback(it) }

    mapTouchInterceptView = findViewById<View>(R.id.map_toch_intercept_view) as MapTouchInterceptView

    Logger.enabled = true
    Logger.verbose = DebugFlags.isDebug
    // apiBaseUrl was set in onCreate, which always runs before this view exists.
    Logger.log(TAG, "onCreate: api url: %s", apiBaseUrl!!)
    if (DebugFlags.isDebug) {
      val debugInfo = findViewById<View>(R.id.debug_info)
      debugInfo.setVisibility(View.VISIBLE)
    }

    this.setProgressVisible(false)

    this.separatePlayButton = findViewById<RadarPlayButton>(R.id.top_button)
    // The separate play button shows only in portrait; setupViews swaps in the control bar's
    // button for landscape.
    TextViewUtil.setVisible(this.separatePlayButton!!, !this.isLandscape)
    this.playButton = this.separatePlayButton
    this.myLegendSection = findViewById<View>(R.id.control_bar_legend)
    // Landscape uses a different legend container at the bottom of the screen.
    if (this.isLandscape) {
      this.myLegendSection = findViewById<View>(R.id.landscape_mode_bottom_legend)
    }

    this.myLegendSection!!.setVisibility(View.VISIBLE)
    this.setupLegend(this.myLegendSection!!)
    this.setupViews()
    this.setupWeatherCells()

    val drawable = ResourceUtil.getDrawable(activity, R.drawable.ic_round_rect)
    // The badge receives a tinted copy of the rounded background drawable, see
    // tintBadgeBackground.
    tintBadgeBackground(timeBadge!!, drawable!!, ContextCompat.getColor(activity, R.color.radar_panel_background))

    val bar = controlBar!!
    val timeLineSeekBar = bar.getTimeLineSeekBar()
    // Lets the user drag the timeline from anywhere on the interceptor view. A down event outside
    // the play button and outside the seek bar starts tracking; if the seek bar can drag, the drag
    // starts and later move events are forwarded, and the up event ends tracking. When the seek
    // bar cannot drag, the gesture is still consumed but nothing moves.
    val listener = object : View.OnTouchListener {
      private val seekBar: TimeLineSeekBar = timeLineSeekBar
      private var dragging = false
      private var tracking = false

      override fun onTouch(view: View, event: MotionEvent): Boolean {
        // Action 0 is MotionEvent.ACTION_DOWN; any other event is ignored unless a gesture is
        // already being tracked.
        if (event.action != 0 && !this.tracking) {
          return false
        }

        when (event.action) {
          0 -> {
            // Touches on the play button are not consumed, so the button still receives its
            // clicks.
            if (!isOutsidePlayButton(event)) {
              return false
            }
            val bar = controlBar!!
            // Touches inside the seek bar itself are left to the seek bar's own handling.
            if (bar.getTimeLineSeekBar().containsTouch(event)) {
              return false
            }
            this.tracking = true
            this.dragging = this.seekBar.canDrag()
            if (!this.seekBar.canDrag()) {
              return true
            }
            this.seekBar.startDrag()
            this.seekBar.onDragTouch(event)
          }

          MotionEvent.ACTION_UP -> {
            this.tracking = false
            this.dragging = false
          }

          MotionEvent.ACTION_MOVE -> {
            val e = this.dragging
            if (e) {
              this.seekBar.onDragTouch(event)
            }
          }
        }

        return true
      }
    }

    val interceptor = findViewById<View>(R.id.touch_interceptor)
    interceptor.setOnTouchListener(listener)
    this.timeControlTouchInterceptor = interceptor
    // The button shows progress until refreshRadarState hides it after the first successful tile
    // load.
    playButton!!.showProgress()

    // A banner is added only for a limited license in portrait, and only after the view's first
    // global layout via BannerLayoutListener.
    if (!hasUnlimitedLicense() && !isLandscape) {
      view.viewTreeObserver.addOnGlobalLayoutListener(BannerLayoutListener(view,this  ))
    }
  }

  /**
   * Read by BannerLayoutListener to tell the banner whether it is in portrait.
   */
  fun getOrientation(): Int {
    return getResources().getConfiguration().orientation
  }

  /**
   * Views are looked up on every call, and each call also reapplies the spinner tint and the
   * section background before toggling visibility.
   */
  private fun setProgressVisible(visible: Boolean) {
    val progressBar = findViewById<View>(R.id.progress_bar) as ProgressBar
    ProgressBarTint.setColor(progressBar, R.color.rain_view_progress_circle_color)
    TextViewUtil.setVisible(progressBar, visible)
    val section = findViewById<View>(R.id.horizontal_progress_section)
    section.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.radar_panel_background))
  }

  /**
   * Fills the three legend sections with their label and a left-to-right gradient of the listed
   * color ints, reversed for right-to-left layouts. Each gradient array is created anew on every
   * call, so the in-place reversal in mirrorForRtl never builds up across calls.
   */
  private fun setupLegend(panel: View) {
    val sectionIds = intArrayOf(R.id.section_1, R.id.section_2, R.id.section_3)
    val gradient = arrayOf(
      intArrayOf(
        -16719486, -16725931, -16734911, -16742601,
        -16749006, -16752856, -5376, -695296,
        -1376116, -8650628,
      ),
      intArrayOf(-14114, -7599511),
      intArrayOf(-12783366, -16449451),
    )

    val titles = arrayOf<CharSequence>(
      Localizer.translate("Rain"),
      Localizer.translate("Sleet"),
      Localizer.translate("Snow")
    )

    for (i in 0..2) {
      val section = panel.findViewById<View>(sectionIds[i])
      val bar = section.findViewById<View>(R.id.image)
      val colors = gradient[i]
      mirrorForRtl(colors)
      val drawable = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors)
      val radius = resources.getDimensionPixelSize(R.dimen.radar_legend_corner_radius).toFloat()
      drawable.setCornerRadius(radius)
      bar.background = drawable

      val label = section.findViewById<TextView>(R.id.title)
      label.text = titles[i]

      // With the wide-legend build flag, the second section's bar width becomes the larger of 60
      // dp and the label width minus twice the padding; for example 150 px, 200 px and 10 px
      // padding give max(150, 180) = 180 px.
      if (i == 1 && BuildFlags.needsWideLegend()) {
        // measure(0, 0) passes unspecified measure specs, so measuredWidth is the label's natural
        // text width.
        label.measure(0, 0)
        val textWidth = label.measuredWidth
        val params = bar.layoutParams
        val padding = resources.getDimensionPixelSize(R.dimen.radar_legend_padding)
        val preferred = WidgetSizeUtils.dpToPx(activity, 60)

        params.width = Math.max(preferred, textWidth - padding * 2)
        bar.layoutParams = params
      }
    }
  }

  /**
   * Sizes the touch interceptor to the control wrapper's current height so it covers the whole
   * control area, and shows the landscape legend.
   */
  private fun updateControlWrapper() {
    val wrapper = findViewById<View>(R.id.control_wrapper)
    val params = timeControlTouchInterceptor!!.getLayoutParams()
    params.height = wrapper.height
    timeControlTouchInterceptor!!.setLayoutParams(params)
    if (this.isLandscape) {
      this.myLegendSection!!.setVisibility(View.VISIBLE)
    }
  }

  /**
   * The frames are copied into a new list before being handed to the weather cells controller. The
   * cells bar must already be measured; otherwise this throws IllegalStateException.
   */
  private fun showWeatherCells() {
    DebugLog.log(TAG, "showWeatherCells")
    val bar = controlBar!!
    bar.getTimeLineSeekBar().setState(TimeLineSeekBar.State.LOADED)
    val items = ArrayList(tileOverlayController!!.frames())
    weatherCellsController!!.setFrames(items)
    val b = controlBar!!
    val weatherCellsBar = b.getTimeLineSeekBar().getWeatherCellsBar()
    if (!weatherCellsBar.isMeasured()) {
      throw IllegalStateException("Check failed.")
    } else {
      weatherCellsController!!.attachBar(weatherCellsBar)
      weatherCellsBar.setWeatherCells(weatherCellsController!!.getCells())
    }
  }

  /**
   * Derives the seek bar state from tile status and weather load state. A missing overlay
   * controller (before the map is ready) counts as neither loaded nor failed. For example, tiles
   * loaded with weather still loading gives LOADING_WEATHER, tiles failed with weather loaded
   * gives ERROR, and no tile result with a weather error gives LOADING.
   */
  private fun updateTimeBarState() {
    var tilesLoaded = false
    var hasTilesError = false
    if (tileOverlayController != null) {
      tilesLoaded = tileOverlayController!!.loadStatus().getValue().isSuccess()
      hasTilesError = tileOverlayController!!.loadStatus().getValue().isError()
    }
    val isWeatherLoading = weatherCellsController!!.loadState().getValue() == LoadState.PROGRESS
    val isWeatherSuccess = weatherCellsController!!.loadState().getValue() == LoadState.SUCCESS
    val isWeatherError = (weatherCellsController!!.loadState().getValue() == LoadState.ERROR)

    val bar = controlBar!!
    if (tilesLoaded && isWeatherLoading) {
      bar.getTimeLineSeekBar().setState(TimeLineSeekBar.State.LOADING_WEATHER)
    } else if (isWeatherLoading) {
      bar.getTimeLineSeekBar().setState(TimeLineSeekBar.State.LOADING)
    } else if (tilesLoaded && isWeatherSuccess) {
      // Only when both tiles and weather have succeeded are the weather cells drawn.
      showWeatherCells()
    } else if (isWeatherSuccess) {
      bar.getTimeLineSeekBar().setState(if (hasTilesError) TimeLineSeekBar.State.ERROR else TimeLineSeekBar.State.LOADING)
    } else if (tilesLoaded && isWeatherError) {
      bar.getTimeLineSeekBar().setState(TimeLineSeekBar.State.ERROR_LOADING_WEATHER)
    } else if (hasTilesError && isWeatherError) {
      bar.getTimeLineSeekBar().setState(TimeLineSeekBar.State.ERROR)
    } else if (isWeatherError) {
      bar.getTimeLineSeekBar().setState(TimeLineSeekBar.State.LOADING)
    } else {
      // Combinations not covered above, such as a weather state other than progress, success or
      // error, are only logged.
      DebugLog.log(TAG, "updateTimeBarState: unexpected")
    }
  }

  /**
   * position must be a valid frame index. The frame time is converted to the radar location's time
   * zone, and live frames are labeled LIVE unless the provider is NWS_RADAR. The weather cells
   * location must have its info loaded, otherwise this throws IllegalStateException.
   */
  private fun showTimeBadge(position: Int) {
    val item = tileOverlayController!!.frames()[position]
    val time = item.getTime()
    val radarPoint = weatherCellsController!!.getLocation().info
    radarPoint ?: throw IllegalStateException("Required value was null.")
    val moment = TimeUtils.toLocalTime(time, radarPoint.timeZone)
    var timeString = TimeLineSeekBar.formatTime(moment)
    if (tileOverlayController!!.provider() != RadarProvider.NWS_RADAR && item.isLive) {
      timeString = Localizer.translate("LIVE")
    }
    timeBadge!!.text = timeString
    timeBadge!!.setVisibility(View.VISIBLE)
  }

  /**
   * Builds one label per frame, placed at i / (size - 1) along the bar; with four frames the
   * positions are 0, 0.333, 0.667 and 1. The initial progress is the first live frame;
   * indexOfFirst gives -1 when none is live, and that value is used for both the progress and
   * lastProgress.
   */
  private fun setupTimeline() {
    val timeLineSeekBar = this.controlBar!!.getTimeLineSeekBar()
    val radarTiles = this.tileOverlayController!!.frames()
    if (radarTiles.isEmpty()) {
      return
    }

    val liveString = Localizer.translate("LIVE")
    val index = radarTiles.indexOfFirst {it.isLive}
    timeLineSeekBar.setMax(radarTiles.size - 1)
    val data = ArrayList<TimeLineItem>()
    val point = this.weatherCellsController!!.getLocation().info
    point ?: throw IllegalStateException("Required value was null.")

    for (i in radarTiles.indices) {
      val item = radarTiles[i]
      var label: String
      if (item.isLive) {
        label = liveString
      } else {
        val time = TimeUtils.toLocalTime(item.getTime(), point.timeZone)
        label = TimeLineSeekBar.formatTime(time)
      }

      val percent = i.toFloat() / (radarTiles.size - 1)
      data.add(TimeLineItem(label, item.isLive, item.getTime(), percent))
    }

    timeLineSeekBar.setValues(data)
    timeLineSeekBar.setProgress(index)
    timeLineSeekBar.setProgressChangeListener(object : TimeLineSeekBar.ProgressChangeListener {
      // Repeated reports of the same value are dropped, so onTimeLineChanged runs only when the
      // frame index actually changes.
      private var lastProgress = index

      override fun onProgressChanged(seekBar: SeekBar, value: Int, isTouchChange: Boolean) {
        if (lastProgress == value) return
        lastProgress = value
        onTimeLineChanged(value, isTouchChange)
      }

      override fun onStartTrackingTouch(seekBar: SeekBar) {
        this@RadarFragment.onStartTrackingTouch()
      }

      override fun onStopTrackingTouch(seekBar: SeekBar) {
        this@RadarFragment.onStopTrackingTouch()
      }
    })
  }

  /**
   * When the map service is unavailable, the map shows its own error dialog.
   */
  private fun checkMapService(): Boolean {
    val mapServiceAvailable = map!!.isMapServiceAvailable()
    if (!mapServiceAvailable) {
      map!!.showErrorDialog()
      return true
    }
    return true
  }

  /**
   * Called on every successful tile load with at least two frames: marks the bar as loaded, gives
   * it the location's time zone, rebuilds the timeline, hooks the play and pause actions and
   * requests a fresh layout of the controls.
   */
  private fun setupPlayControls() {
    val timeLineSeekBar = controlBar!!.getTimeLineSeekBar()
    timeLineSeekBar.setState(TimeLineSeekBar.State.LOADED)

    val point = weatherCellsController!!.getLocation().info
    point ?: throw IllegalStateException("Required value was null.")
    timeLineSeekBar.timeZone = point.timeZone

    setupTimeline()
    this.playButton!!.onPlay.add { onPlayClick() }
    this.playButton!!.onPause.add { onPauseClick() }
    findViewById<View>(R.id.control_wrapper).requestLayout()
  }

  private fun onPlayClick() {
    tileOverlayController!!.play()
  }

  private fun onPauseClick() {
    tileOverlayController!!.pause()
  }

  /**
   * The fade runs only when the badge is visible, so repeated hides do nothing.
   */
  private fun hideTimeBadge() {
    if (timeBadge!!.getVisibility() == View.VISIBLE) {
      ViewAnimator(timeBadge!!).fadeOut()
    }
  }

  /**
   * Picks the control bar, the orientation-specific time badge and, in landscape, the bar's own
   * play button. It also schedules a weather bar refresh for after the bottom section is laid out
   * and connects the seek bar's retry actions.
   */
  private fun setupViews() {
    this.controlBar = findViewById<RadarTimeControlBar>(R.id.control_bar)
    val section = findViewById<View>(R.id.bottom_section)
    section.setVisibility(View.VISIBLE)
    this.timeBadge = findViewById<TextView>(R.id.portrait_time_badge)
    if (this.isLandscape) {
      this.timeBadge = findViewById<TextView>(R.id.landscape_time_badge)
    }

    val bar = this.controlBar!!
    val timeLineSeekBar = bar.getTimeLineSeekBar()
    this.controlBar!!.setPlayVisible(this.isLandscape)
    if (this.isLandscape) {
      this.playButton = this.controlBar!!.getPlayButton()
    }

    TextViewUtil.setVisible(this.separatePlayButton!!, !this.isLandscape)
    TextViewUtil.doOnLayout(section) { this.refreshWeatherBar(timeLineSeekBar) }
    Logger.log(TAG, "onRetry")
    timeLineSeekBar.onRetry.add { onRetryTiles() }
    timeLineSeekBar.onWeatherRetry.add { onRetryWeather() }
  }

  /**
   * Reattaches the weather cells bar to the controller and redraws it once the section has real
   * dimensions.
   */
  private fun refreshWeatherBar(timeLineSeekBar: TimeLineSeekBar) {
    val bar = timeLineSeekBar.getWeatherCellsBar()
    weatherCellsController!!.attachBar(bar)
    bar.redraw()
  }

  /**
   * Reloads tiles and recomputes the bar state at once; the overlay's status events then update it
   * again.
   */
  private fun onRetryTiles() {
    this.tileOverlayController!!.reload()
    updateTimeBarState()
  }

  private fun onRetryWeather() {
    this.weatherCellsController!!.load()
  }

  /**
   * Creates the weather cells controller for a location named "radar", selected to the id resolved
   * in onCreate. The state listener is added before load() so the first state change already
   * reaches updateTimeBarState.
   */
  private fun setupWeatherCells() {
    weatherCellsController = WeatherCellsController()
    weatherCellsController!!.setLandscape(isLandscape)
    val locations = Host.getModel().locationManager
    val radarLocation = Location(locations, "radar")
    radarLocation.select(resolvedLocationId!!)
    weatherCellsController!!.setLocation(radarLocation)
    weatherCellsController!!.loadState().add { onWeatherStateChanged(it) }
    weatherCellsController!!.load()
  }

  /**
   * Every weather state change recomputes the bar state; the state value itself is read again
   * inside updateTimeBarState.
   */
  private fun onWeatherStateChanged(it: LoadState) {
    updateTimeBarState()
  }

  /**
   * Read from the current configuration on each access rather than cached.
   */
  private val isLandscape: Boolean
    get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

  /**
   * Compares raw screen coordinates with the button's global visible rectangle; both are in screen
   * space.
   */
  private fun isOutsidePlayButton(event: MotionEvent): Boolean {
    val rect = Rect()
    playButton!!.getGlobalVisibleRect(rect)
    return !rect.contains(event.rawX.toInt(), event.rawY.toInt())
  }

  /**
   * The boolean from the ready event is ignored; the stored map is passed on.
   */
  private fun onMapReadyCallback(it: Boolean) {
    onMapReady(map!!)
  }

  // Reverses the legend gradient for right-to-left layouts
  private fun mirrorForRtl(array: IntArray) {
    if (!resources.getBoolean(R.bool.is_rtl)) return

    // Swaps in place from both ends toward the middle; for 10 colors indices 0 and 9, 1 and 8 and
    // so on through 4 and 5 are exchanged, and with an odd count the middle entry stays put.
    for (i in 0 until array.size / 2) {
      val temp = array[array.size - 1 - i]
      array[array.size - 1 - i] = array[i]
      array[i] = temp
    }
  }

  companion object {
    /**
     * Argument keys shared by createArguments and onCreate.
     */
    private const val TAG = "YoRadar::RadarFragment"
    private const val EXTRA_LAT = "extra_lat"
    private const val EXTRA_LONG = "extra_long"
    private const val EXTRA_RESOLVED_LOCATION_ID = "extra_resolved_location_id"
    private const val EXTRA_BASE_URL = "extra_base_url"
    private const val EXTRA_NETWORK_ID = "extra_network_id"
    private const val EXTRA_CONTENT_PROVIDER_ID = "extra_content_provider_id"

    /**
     * Fills in the base URL and the network and content provider ids from the radar model and
     * remote config; a null config string is parsed as an empty string.
     */
    fun createBaseArguments(): Bundle {
      val args = Bundle()
      val baseUrl = YoModel.radar.baseUrl
      val networkId = YoRadar.Companion.parseConfigString(YoModel.remoteConfig.getString("network_id_new") ?: "")
      val contentProviderId = YoRadar.Companion.parseConfigString(YoModel.remoteConfig.getString("content_provider_id_new") ?: "")
      args.putString(EXTRA_BASE_URL, baseUrl)
      args.putString(EXTRA_NETWORK_ID, networkId)
      args.putString(EXTRA_CONTENT_PROVIDER_ID, contentProviderId)
      return args
    }

    /**
     * Coordinates are stored only when both are real numbers, so onCreate otherwise falls back to
     * its defaults or resolved coordinates. A null locationId makes onCreate resolve the home
     * location instead.
     */
    fun createArguments(lat: Double, lon: Double, locationId: String?): Bundle {
      val args = createBaseArguments()
      if (!lat.isNaN() && !lon.isNaN()) {
        args.putDouble(EXTRA_LAT, lat)
        args.putDouble(EXTRA_LONG, lon)
      }
      args.putString(EXTRA_RESOLVED_LOCATION_ID, locationId)
      return args
    }

    /**
     * Tints a mutated copy of the drawable so the shared drawable state is not changed for other
     * users. Throws IllegalStateException when the drawable has no constant state, and leaves the
     * background untouched when the copy is not a GradientDrawable.
     */
    private fun tintBadgeBackground(view: View, drawable: Drawable, color: Int) {
      val constantState = drawable.getConstantState()
      constantState ?: throw IllegalStateException("Required value was null.")
      val copy = constantState.newDrawable().mutate()

      if (copy is GradientDrawable) {
        val gradient = copy as GradientDrawable
        gradient.setColor(color)
        view.background = gradient
      }

    }
  }
}
