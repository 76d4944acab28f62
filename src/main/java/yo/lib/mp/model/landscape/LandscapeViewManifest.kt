package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

/**
 * One view of a landscape as its manifest describes it: the id, the horizon line (-1 when not
 * set), day or night, and the depth map's parameters when the view has one.
 */
class LandscapeViewManifest(var id: String) {
    var horizonLevel = -1

    val isHorizonLevelSet: Boolean get() = horizonLevel != -1

    /**
     * How far the photo is turned, in degrees: 0, 90, 180 or 270.
     */
    var rotation = 0

    /**
     * How much the sky mask's edge is blurred, 0..1; NaN when not set.
     */
    var maskBlurRadius = Float.NaN

    var maskBlurScale = 1f

    /**
     * Whether the cut-out photo gets a soft outline.
     */
    var isOutlineBlurRequired = false

    var isNight = false

    var wantSky = true

    /**
     * Whether the wallpaper may show a mirror of the picture's bottom below it.
     */
    var supportsMirror = true

    var depthInfo: DepthInfo? = null
    private var depthJson: JsonObject? = null

    /**
     * Null when the view has no parallax map.
     */
    var parallaxInfo: ParallaxInfo? = null

    /**
     * The water of the picture, when it has some
     */
    var water: WaterConfig? = null
        private set
    private var waterJson: JsonObject? = null

    /**
     * Size of the view's picture, in landscape units
     */
    var width = 0
    var height = 0

    /**
     * The sky of the photo was masked out automatically
     */
    var wasSkyAutoMasked = false

    private var isSealed = false

    fun seal() {
        isSealed = true
    }

    /**
     * Runs [block], which may change a sealed manifest.
     */
    fun modifySealed(block: () -> Unit) {
        val sealed = isSealed
        isSealed = false
        block()
        isSealed = sealed
    }

    fun readJson(json: JsonObject) {
        id = JsonHelper.getString(json, "id") ?: id
        horizonLevel = JsonHelper.getInt(json, "horizonLevel", -1)
        hudConflictLevel = JsonHelper.getInt(json, "hudConflictLevel", -1)
        isNight = JsonHelper.getBoolean(json, "isNight", false)
        wantSky = JsonHelper.getBoolean(json, "wantSky", true)
        supportsMirror = JsonHelper.getBoolean(json, "supportsMirror", true)
        rotation = JsonHelper.getInt(json, "rotation", 0)
        maskBlurRadius = JsonHelper.getFloat(json, "maskBlurRadius")
        maskBlurScale = JsonHelper.getFloatOr(json, "maskBlurScale", 1f)
        isOutlineBlurRequired = JsonHelper.getBoolean(json, "outlineBlur", false)
        depthJson = JsonHelper.getObject(json, "depth")
        depthInfo = depthJson?.let { DepthInfo().apply { readJson(it) } }
        parallaxInfo = JsonHelper.getObject(json, "parallax")?.let { ParallaxInfo().apply { readJson(it) } }
        waterJson = JsonHelper.getObject(json, "water")
        water = waterJson?.let { WaterConfig().apply { readJson(it) } }
        width = JsonHelper.getInt(json, "width", 0)
        height = JsonHelper.getInt(json, "height", 0)
        wasSkyAutoMasked = JsonHelper.getBoolean(json, "wasSkyAutoMasked", false)
        entranceMode = JsonHelper.getInt(json, "entranceMode", 0)
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonHelper.putString(map, "id", id)
        JsonHelper.putInt(map, "horizonLevel", horizonLevel)
        JsonHelper.putInt(map, "hudConflictLevel", hudConflictLevel)
        JsonHelper.putBoolean(map, "isNight", isNight)
        JsonHelper.putBoolean(map, "wantSky", wantSky)
        JsonHelper.putBoolean(map, "supportsMirror", supportsMirror)
        JsonHelper.putInt(map, "rotation", rotation)
        JsonHelper.putFloat(map, "maskBlurRadius", maskBlurRadius)
        JsonHelper.putFloat(map, "maskBlurScale", maskBlurScale)
        JsonHelper.putBoolean(map, "outlineBlur", isOutlineBlurRequired)
        JsonHelper.putObject(map, "depth", depthJson)
        parallaxInfo?.writeJson(JsonHelper.createChildObject(map, "parallax"))
        JsonHelper.putObject(map, "water", waterJson)
        JsonHelper.putInt(map, "width", width)
        JsonHelper.putInt(map, "height", height)
        JsonHelper.putBoolean(map, "wasSkyAutoMasked", wasSkyAutoMasked)
        JsonHelper.putInt(map, "entranceMode", entranceMode)
    }

    /**
     * The landscape level, in landscape units, above which the HUD's controls hide the view's
     * content; -1 for none.
     */
    var hudConflictLevel = -1

    /**
     * How the view comes in over the default one: 0 fades in after a second, others at once.
     */
    var entranceMode = 0
}
