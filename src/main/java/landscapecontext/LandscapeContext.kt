package landscapecontext

import build.BuildFlags
import yo.lib.mp.model.options.GeneralOptions
import app.tasks.SoundManager
import color.ColorTransforms
import config.LandscapeConfig
import gl.ShaderProgram
import holiday.NewYearMonitor
import lamp.LampSwitch
import landscape3.Landscape
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.time.Moment
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentAstro
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.moment.MomentModelDelta
import yo.lib.mp.model.weather.MomentWeather
import kotlin.math.sin

/**
 * What a landscape shows depends on: the renderer and its stage, the moment model (time, weather,
 * astronomy of the location), play state and the view size. Changes are collected into one
 * [FrameDelta] and handed to [onChange] on the stage's next frame, so a landscape and its parts
 * update at most once a frame.
 */
class LandscapeContext(val renderer: MpPixiRenderer, val momentModel: MomentModel, val scale: Float) {
    val stage: Stage
        get() = renderer.stage

    val model: MomentModel
        get() = momentModel

    val moment: Moment
        get() = momentModel.moment

    val weather: MomentWeather
        get() = momentModel.weather

    val location: Location
        get() = momentModel.location

    val astro: MomentAstro
        get() = momentModel.astro

    /**
     * Dispatches a [DeltaEvent] whose delta is the frame's [FrameDelta]
     */
    val onChange = MotionSignal<DeltaEvent>()

    /**
     * Events that the landscape sends to whoever listens to it
     */
    val onEvent = MotionSignal<Event>()

    /**
     * The landscape that was asked for has loaded
     */
    var landscapeLoaded = false

    /**
     * The last open replaced the landscape that was shown
     */
    var landscapeReplaced = false

    var isPlay = false
        private set

    val config = LandscapeConfig()

    /**
     * How the landscape is shown, 0 on the app's main screen
     */
    var mode = 0

    /**
     * The landscape is shown in a preview, not on the app's main screen
     */
    var preview = false

    /**
     * Height at the bottom of the view that the app's own controls cover, px
     */
    var bottomInset = 0

    /**
     * Plays the landscape's sounds; none while the landscape is shown silent
     */
    var soundManager: SoundManager? = null

    /**
     * The scene's lamps: lit while it is night at the location
     */
    val lampSwitch = LampSwitch()

    val lighting = Lighting(this)

    fun isPreview(): Boolean = preview

    fun bottomPadding(): Int = bottomInset

    val temperatureMap = TemperatureMap()

    private val skyContext = SkyContext(this)

    fun getSkyContext(): SkyContext = skyContext

    private val registry = LandscapeRegistry()
    private var urlBuilder: ((String) -> Landscape)? = null
    private var delta: FrameDelta? = null
    private var disposed = false

    private val tickListener: (Long) -> Unit = { update() }
    private val resizeListener: (Any?) -> Unit = { requestDelta().viewport = true }

    private val momentListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            val md = value.data as MomentModelDelta
            val d = requestDelta()
            d.momentDelta = md
            if (md.all) {
                d.all = true
                return
            }
            if (md.location != null) {
                d.location = true
                d.timezone = true
            }
            if (md.weather) {
                d.weather = true
                d.sky = true
                d.light = true
            }
            if (md.moment) {
                d.time = true
                d.astro = true
                d.light = true
            }
            if (md.day) {
                d.day = true
                d.season = true
            }
        }
    }

    init {
        stage.ticker.onTick.add(tickListener)
        stage.onResize.add(resizeListener)
        momentModel.onChange.add(momentListener)
        invalidateAll()
    }

    fun getLandscapeRegistry(): LandscapeRegistry = registry

    fun getBuilderRegistry(): LandscapeRegistry = registry

    /**
     * The builder of landscapes given by a photo url instead of an id
     */
    fun registerUrlBuilder(builder: (String) -> Landscape) {
        urlBuilder = builder
    }

    fun getPhotoLandscapeFactory(): ((String) -> Landscape)? = urlBuilder

    /**
     * The delta of the coming frame; callers set what they changed.
     */
    fun requestDelta(): FrameDelta {
        return delta ?: FrameDelta().also { delta = it }
    }

    fun invalidateAll() {
        requestDelta().all = true
    }

    fun setPlay(value: Boolean) {
        if (isPlay == value) return
        isPlay = value
        requestDelta().switched = true
    }

    /**
     * Hands the pending delta to the listeners now; nothing happens when there is none.
     */
    fun update() {
        if (disposed) return
        val d = delta ?: return
        delta = null
        if (d.all || d.light) lampSwitch.setOn(momentModel.isNight())
        onChange.dispatch(DeltaEvent(EVENT_CHANGE, d))
    }

    /**
     * Fills [ct] with the light an object at [distance] (meters) gets now. At night the colours
     * darken to the night tint, except on the "light" layer (lamps, lit windows), which keeps its
     * own colours.
     */
    fun computeColorTransform(ct: FloatArray, distance: Float, layer: String? = null) {
        ColorTransforms.copy(IDENTITY, ct)
        if (!momentModel.isNight() || layer == LAYER_LIGHT) return
        ColorTransforms.applyColorLight(ct, NIGHT_LIGHT)
    }

    /**
     * Gives [shader] the light an object at [distance] (meters) gets now, as its colour transform.
     */
    fun applyLight(shader: ShaderProgram?, distance: Float) {
        val ct = ColorTransforms.create()
        computeColorTransform(ct, distance)
        shader?.setUniform4fv("uColor", ct, 2)
    }

    fun findColorTransform(ct: FloatArray, distance: Float) {
        computeColorTransform(ct, distance)
    }

    fun fillColorTransform(ct: FloatArray, distance: Float, layer: String?) {
        computeColorTransform(ct, distance, layer)
    }

    fun updateColorTransform(ct: FloatArray, distance: Float, layer: String?) {
        computeColorTransform(ct, distance, layer)
    }

    /**
     * The scale the context's views are drawn at
     */
    fun scaleFactor(): Float = scale

    /**
     * The moment model whose day the landscape parts read
     */
    val info: MomentModel
        get() = momentModel

    /**
     * Animations run while the landscape plays
     */
    fun isAnimationEnabled(): Boolean = isPlay

    /**
     * The wind across the view in m/s: positive when it blows to the right (from the west),
     * negative to the left, 0 when not known.
     */
    fun getWindSpeed(): Float {
        val wind = weather.wind
        val speed = wind.speed.value
        if (speed.isNaN()) return 0f
        val from = wind.direction.value
        if (from.isNaN()) return speed
        return -speed * sin(Math.toRadians(from.toDouble())).toFloat()
    }

    /**
     * The season the landscape is drawn in
     */
    inner class SeasonModel {
        val seasonId: String
            get() = momentModel.day.getSeasonId()
    }

    val seasonModel = SeasonModel()

    var eggHunt = EggHuntModel(null)

    /**
     * The day and night of the landscape's light
     */
    val lightModel: MomentModel
        get() = momentModel

    /**
     * Switches the New Year decorations' lights
     */
    val newYearMonitor = NewYearMonitor()

    val eggHuntModel: EggHuntModel
        get() = eggHunt

    fun dispose() {
        if (disposed) return
        disposed = true
        stage.ticker.onTick.remove(tickListener)
        stage.onResize.remove(resizeListener)
        momentModel.onChange.remove(momentListener)
        delta = null
    }

    /** The app's UI atlas load, for landscapes that draw UI sprites; null where none is loaded. */
    var uiAtlas: app.ui.skin.ResourceRenderer? = null

    fun getUiAtlasTask(): app.ui.skin.ResourceRenderer? = uiAtlas

    /**
     * The preview panel over a landscape that is tried on but not chosen yet is shown
     */
    var previewVisible = false

    companion object {
        const val EVENT_CHANGE = "change"
        const val LAYER_LIGHT = "light"
        private const val NIGHT_LIGHT = 0x4a5a80
        private val IDENTITY = ColorTransforms.create()
    }

    val seasons: SeasonModel
        get() = seasonModel

    /**
     * The haze: how far one sees, meters (the weather's visibility, 50 km when not known), and its
     * colour, the sky's (0xRRGGBB).
     */
    inner class Fog {
        val distance: Float
            get() = weather.visibility.value.let { if (it.isNaN()) 50000f else it }

        val color: Int
            get() = skyContext.getColor()
    }

    val fog = Fog()

    /**
     * The colour (0xRRGGBB) of the light the landscape gets now: white by day, the night tint at
     * night.
     */
    inner class Light {
        val color: Int
            get() = if (momentModel.isNight()) NIGHT_LIGHT else 0xffffff
    }

    val light = Light()

    /**
     * Parallax is on for this context (its host's option, paused while the horizon is edited) and
     * the device can show it.
     */
    fun isParallaxAllowed(): Boolean = isParallaxEnabled && !BuildFlags.isParallaxUnsupported()

    /**
     * Where the landscape is shown, e.g. "Window".
     */
    var id: String? = null

    /**
     * How the landscape fits its view: "clip" crops it to the view.
     */
    var fitMode: String? = null

    /**
     * The display mode of the window that shows the landscape.
     */
    var displayMode = 0

    var isParallaxEnabled = false
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }

    /**
     * The context can show a landscape: it is not disposed and its location has its info.
     */
    fun isReady(): Boolean = !disposed && location.info != null

    private var sideWidth = 0f
    private var sideWidthPx = 0

    /** Width of the panel beside the landscape. */
    fun setSideWidth(value: Float) {
        sideWidth = value
    }

    fun setSideWidthPx(value: Int) {
        sideWidthPx = value
    }

    /**
     * The switch of the landscapes' costly extras, such as the oriental bridge's fog: off in
     * previews.
     */
    inner class FeatureSwitch {
        fun isEnabled(): Boolean = !preview
    }

    val featureSwitch = FeatureSwitch()

    /**
     * The landscape last initialized in this context.
     */
    private var landscape: Landscape? = null

    fun getLandscape(): Landscape = checkNotNull(landscape)

    fun setLandscape(value: Landscape) {
        landscape = value
    }

    /** Whether the landscapes celebrate holidays (the "have fun" option). */
    fun isHolidayMode(): Boolean = GeneralOptions.haveFun.isEnabled

    /** The landscape's playful extras, such as clouds that take shapes, are on: the "have fun" option. */
    fun isEnabled(): Boolean = isHolidayMode()

    fun getSeasonInfo(): SeasonModel = seasonModel
}
