/*
 * Loads the radar capabilities, turns the chosen image's available times into zoom-0 frames, and
 * for the selected frame builds the grid of tiles covering the map's visible region. Each tile is
 * loaded on a two-thread pool and its bitmap is posted back to the main looper, where every field
 * is read and written. A new grid replaces the old one, so results for tiles no longer in the grid
 * are dropped. reload must complete before tiles or playback do anything, and dispose unhooks the
 * zoom listener and ends the pool.
 */
package overlay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import app.log.Logger
import bounds.TileBounds
import maps.LatLng
import maps.LatLngBounds
import maps.MapView
import palette.TilePalette
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObservableProperty
import source.TileSource
import state.LoadState
import tile.TilePosition
import tile.TileState
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.radar.CapabilitiesData
import yo.lib.mp.model.radar.CapabilitiesLoadTask
import java.time.Instant
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min

/**
 * The radar overlay of [map]: the frames of the radar image for [locationCat], loaded from the
 * provider's capabilities, and the tiles of the shown frame in view, loaded through [tileSource].
 * Playback steps through the frames from the selected one to the last.
 */
class TileOverlayController(private val map: MapView, private val locationCat: LocationCategory, private val radarApi: Int, private val tileSource: TileSource) {
    /**
     * showTileBorders makes onTileLoaded outline each loaded bitmap in magenta.
     */
    class DebugOptions {
        var enabled = true
        var showTileBorders = false
    }

    /**
     * Carries the frame index, and only from selectFrameAt (playback steps and the wrap to 0 in
     * play), not from direct selectFrame calls.
     */
    val onFrameChange = MotionSignal<Int>()
    val onPlaybackStopped = MotionSignal<Unit>()
    /**
     * Dispatched on every selectFrame, including while seeking, when no tiles are loaded.
     */
    val onFrameShown = MotionSignal<WeatherTile>()
    /**
     * Carries "capabilities" from reload; onLoadingFinish follows whether the image was found or
     * not.
     */
    val onLoadingStart = MotionSignal<String>()
    val onLoadingFinish = MotionSignal<Unit>()
    val debugOptions = DebugOptions()

    /**
     * PROGRESS while capabilities load, then SUCCESS or ERROR.
     */
    private val loadStatus = ObservableProperty(LoadState.DEFAULT)
    /**
     * One zoom-0 placeholder per available time; kept as it was when a reload finds no image.
     */
    private val frames = ArrayList<WeatherTile>()
    /**
     * The tiles of the shown frame in view; replaced, never merged, by each showFrame.
     */
    private val tiles = ArrayList<WeatherTile>()
    /**
     * Tile results are posted here so tiles and tile state change only on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Two tiles load at once; the rest wait in the pool's queue.
     */
    private val executor = Executors.newFixedThreadPool(2)
    private var primaryPalette: TilePalette? = null
    private var secondaryPalette: TilePalette? = null
    private var zoomListener: ((Int) -> Unit)? = null
    private var selected: WeatherTile? = null
    /**
     * Set from the capabilities; zero until one load succeeds.
     */
    private var imageId = 0
    private var minZoom = 0
    private var maxZoom = 0
    private var playing = false
    private var seeking = false
    private var disposed = false

    /**
     * Kept as fields so removeCallbacks and the zoom signal's remove get the very objects that
     * were added.
     */
    private val playStep = Runnable { onPlayStep() }
    private val zoomChange: (Int) -> Unit = { onZoomChange(it) }

    init {
        map.getOnZoomChange().add(zoomChange)
    }

    fun setPrimaryPalette(palette: TilePalette) {
        primaryPalette = palette
    }

    fun setSecondaryPalette(palette: TilePalette) {
        secondaryPalette = palette
    }

    fun setZoomListener(listener: (Int) -> Unit) {
        zoomListener = listener
    }

    fun loadStatus(): ObservableProperty<LoadState> = loadStatus

    /**
     * 0 picks NWS_RADAR; any other value picks FORECA.
     */
    fun provider(): RadarProvider = if (radarApi == 0) RadarProvider.NWS_RADAR else RadarProvider.FORECA

    /**
     * The backing list itself, so its contents change on the next successful load.
     */
    fun frames(): List<WeatherTile> = frames

    fun isPlaying(): Boolean = playing

    /**
     * Loads the capabilities again and shows the live frame.
     */
    fun reload() {
        // Playback stops first so no step runs while the frames are rebuilt.
        stop()
        onLoadingStart.dispatch("capabilities")
        loadStatus.setValue(LoadState.PROGRESS)
        val task = YoModel.radar.load()
        // A task that is already finished is handled at once; otherwise once, when it finishes.
        if (task.isFinished) {
            onCapabilitiesLoaded(task)
        } else {
            task.onFinishSignal.addOnce { onCapabilitiesLoaded(task) }
        }
    }

    private fun onCapabilitiesLoaded(task: CapabilitiesLoadTask) {
        // The task can finish after dispose; its result is then ignored.
        if (disposed) return
        val id = when (locationCat) {
            LocationCategory.UNITED_STATES -> CapabilitiesData.ID_NORTH_AMERICA_RADAR_AND_PRECIP_FORECAST
            LocationCategory.EUROPE -> CapabilitiesData.ID_EUROPE_RADAR_AND_PRECIP_FORECAST
            LocationCategory.WORLD -> CapabilitiesData.ID_GLOBAL_PRECIP_FORECAST
        }
        // Any missing link in the chain gives null and so ERROR.
        val image = task.result?.capabilities?.data?.getImageData(id)
        onLoadingFinish.dispatch(Unit)
        if (image == null) {
            loadStatus.setValue(LoadState.ERROR)
            return
        }
        imageId = id
        minZoom = image.extent.minZoom
        maxZoom = image.extent.maxZoom
        frames.clear()
        // Each time is parsed by Instant.parse, so a string that is not ISO-8601 throws; the frame
        // whose index equals times.current is live, e.g. current 2 marks the third.
        image.times.available.forEachIndexed { i, time ->
            frames.add(WeatherTile(Instant.parse(time).toEpochMilli(), i == image.times.current, TilePosition(0, 0, 0)))
        }
        // Prefers the live frame, else the first; with no times nothing is selected or shown.
        selected = frames.firstOrNull { it.isLive } ?: frames.firstOrNull()
        loadStatus.setValue(LoadState.SUCCESS)
        selected?.let { showFrame(it) }
    }

    /**
     * Shows [frame]: while seeking only the frame changes, otherwise its tiles in view are loaded.
     */
    fun selectFrame(frame: WeatherTile) {
        selected = frame
        // While seeking only selected changes; stopSeeking loads the tiles afterwards.
        if (!seeking) showFrame(frame)
        onFrameShown.dispatch(frame)
    }

    private fun showFrame(frame: WeatherTile) {
        // Emptying the list makes onTileLoaded drop results still on their way for the old grid.
        tiles.clear()
        val bounds = map.getVisibleRegion().getBounds()
        // The map zoom is clamped to the image's range: map 12 with range 2..7 uses 7.
        val zoom = min(max(map.getZoom(), minZoom), maxZoom)
        // The north-west corner is north latitude with west longitude; the next line takes the
        // south-east.
        val nw = TileBounds.positionOf(LatLng(bounds.northeast.getLatitude(), bounds.southwest.getLongitude()), zoom)
        val se = TileBounds.positionOf(LatLng(bounds.southwest.getLatitude(), bounds.northeast.getLongitude()), zoom)
        // Tiles per axis at this zoom; when the view crosses the antimeridian se.x < nw.x, so the
        // range runs past n and x % n wraps it, e.g. n 4, nw.x 3, se.x 0 gives columns 3 and 0.
        val n = 1 shl zoom
        for (x in nw.x..(if (se.x < nw.x) se.x + n else se.x)) {
            for (y in nw.y..se.y) {
                // Each tile carries its frame's time and live flag, which decide its palette.
                val tile = WeatherTile(frame.getTime(), frame.isLive, TilePosition(x % n, y, zoom))
                tiles.add(tile)
                loadTile(tile)
            }
        }
    }

    private fun loadTile(tile: WeatherTile) {
        tile.setState(TileState.STATE_LOADING)
        // Copied on the main thread so the worker uses the image current when the load was queued.
        val imageId = imageId
        // Tiles later than the live frame get the secondary palette; with no live frame MAX_VALUE
        // keeps the primary, and a null palette leaves the bitmap as loaded.
        val live = frames.firstOrNull { it.isLive }?.getTime() ?: Long.MAX_VALUE
        val palette = if (tile.getTime() > live) secondaryPalette else primaryPalette
        executor.execute {
            val bitmap = try {
                tileSource.loadBitmap(tile, imageId)?.let { palette?.apply(it) ?: it }
            } catch (e: RuntimeException) {
                null
            }
            handler.post { onTileLoaded(tile, bitmap) }
        }
    }

    private fun onTileLoaded(tile: WeatherTile, bitmap: Bitmap?) {
        // WeatherTile has no equals, so contains matches this very object: a tile from a grid
        // already replaced is ignored.
        if (disposed || !tiles.contains(tile)) return
        if (bitmap != null && debugOptions.showTileBorders) {
            val paint = Paint()
            paint.style = Paint.Style.STROKE
            paint.color = Color.MAGENTA
            // Inset by one pixel so the right and bottom edges fall inside the bitmap.
            Canvas(bitmap).drawRect(0f, 0f, bitmap.width - 1f, bitmap.height - 1f, paint)
        }
        tile.bitmap = bitmap
        tile.setState(if (bitmap == null) TileState.STATE_ERROR else TileState.STATE_LOADED)
    }

    /**
     * The tile in view, of the shown frame, that holds [latLng].
     */
    fun findTileItemByLatLng(latLng: LatLng, bounds: LatLngBounds): WeatherTile? {
        if (!bounds.contains(latLng)) return null
        // Each tile is tested at its own zoom; the first match wins.
        return tiles.firstOrNull { it.getPosition() == TileBounds.positionOf(latLng, it.getPosition().zoom) }
    }

    fun retryTile(tile: WeatherTile) {
        // Reloads the same object, so the result is kept only while the tile is still in the
        // current grid.
        loadTile(tile)
    }

    fun resetTiles() {
        // Nothing happens before a frame is selected.
        selected?.let { showFrame(it) }
    }

    fun toggleDebugTiles() {
        // Borders are drawn when a tile loads, so every tile is loaded again.
        debugOptions.showTileBorders = !debugOptions.showTileBorders
        resetTiles()
    }

    fun zoomIn() {
        map.zoomIn()
    }

    fun zoomOut() {
        map.zoomOut()
    }

    private fun onZoomChange(zoom: Int) {
        if (disposed) return
        // The listener hears the new zoom before the grid is rebuilt for it.
        zoomListener?.invoke(zoom)
        resetTiles()
    }

    fun dumpState() {
        Logger.log(TAG, "image=%d, selected=%s, playing=%b, tiles:", imageId, selected, playing)
        tiles.forEach { Logger.log(TAG, "%s", it) }
    }

    /**
     * Plays from the selected frame, or from the first when the last one is selected.
     */
    fun play() {
        // With fewer than two frames there is nothing to step through.
        if (frames.size < 2) return
        if (frames.indexOf(selected) == frames.size - 1) selectFrameAt(0)
        playing = true
        // The first step comes FRAME_MS (500 ms) after play.
        handler.postDelayed(playStep, FRAME_MS)
    }

    fun pause() {
        playing = false
        handler.removeCallbacks(playStep)
    }

    fun stop() {
        pause()
    }

    private fun onPlayStep() {
        // Guards a step that runs after pause.
        if (!playing) return
        val next = frames.indexOf(selected) + 1
        selectFrameAt(next)
        // With 5 frames and frame 2 selected, steps show 3 then 4, and at 4 playback stops on the
        // last frame and onPlaybackStopped is dispatched.
        if (next >= frames.size - 1) {
            playing = false
            onPlaybackStopped.dispatch(Unit)
            return
        }
        handler.postDelayed(playStep, FRAME_MS)
    }

    private fun selectFrameAt(index: Int) {
        onFrameChange.dispatch(index)
        selectFrame(frames[index])
    }

    fun startSeeking() {
        // Seeking ends playback, and selectFrame then skips tile loads until stopSeeking.
        stop()
        seeking = true
    }

    fun stopSeeking() {
        seeking = false
        resetTiles()
    }

    fun dispose() {
        // Set first so a capabilities result or a posted tile result arriving later returns early;
        // shutdownNow drops queued loads.
        disposed = true
        map.getOnZoomChange().remove(zoomChange)
        pause()
        executor.shutdownNow()
    }

    companion object {
        private const val TAG = "YoRadar::TileOverlayController"
        private const val FRAME_MS = 500L
    }
}
