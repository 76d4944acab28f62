package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import geom.Vector2
import rs.lib.mp.pixi.Size
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.landscape.ui.LandscapePropertiesUi
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenu
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuItem

/**
 * A landscape's manifest ("landscape.ywlj"): its name and type ("picture" for photo landscapes),
 * the photo's source and author, and its views; the first view is the default one.
 */
class LandscapeManifest {
    var name: String? = null

    var type: String? = null

    var version = 0

    var photoUrl: String? = null

    var photoAuthor: String? = null

    /**
     * Whether the view may be panned down past the horizon.
     */
    var isPanDownAllowed = true

    /**
     * Lowest and highest vertical pan the view allows, in landscape units; NaN where not limited.
     */
    var yMinPan = Float.NaN
    var yMaxPan = Float.NaN

    /**
     * The actions the landscape offers to the user, null when it has none.
     */
    var actions: Actions? = null

    /**
     * The landscape's surprise menu, null when it has none.
     */
    var surpriseMenuUi: LandscapeSurpriseMenu? = null

    /**
     * The landscape's own property controls, null when it has none.
     */
    var propertiesUi: LandscapePropertiesUi? = null

    val views: MutableList<LandscapeViewManifest> = ArrayList()

    private val orientationInfos = HashMap<Int, OrientationInfo>()

    /**
     * Where the view is placed in one orientation (1 portrait, 2 landscape): the [pivot] point of
     * the picture that stays on screen and the [undisclosedSize] that must fit on screen, in
     * landscape units.
     */
    class OrientationInfo {
        var pivot = Vector2()
        var undisclosedSize = Size(0f, 0f)
    }

    class Actions(val ids: List<String>)

    fun getOrientationInfo(orientation: Int): OrientationInfo? = orientationInfos[orientation]

    fun setOrientationInfo(orientation: Int, info: OrientationInfo) {
        orientationInfos[orientation] = info
    }

    val defaultView: LandscapeViewManifest
        get() {
            if (views.isEmpty()) views.add(LandscapeViewManifest(DEFAULT_VIEW_ID))
            return views[0]
        }

    private var isSealed = false

    fun hasView(id: String): Boolean = views.any { it.id == id }

    fun seal() {
        isSealed = true
        views.forEach { it.seal() }
    }

    fun modifySealed(block: () -> Unit) {
        val sealed = isSealed
        isSealed = false
        block()
        isSealed = sealed
    }

    fun readJson(json: JsonObject) {
        name = JsonHelper.getString(json, "name")
        type = JsonHelper.getString(json, "type")
        version = JsonHelper.getInt(json, "version", 0)
        photoUrl = JsonHelper.getString(json, "photoUrl")
        photoAuthor = JsonHelper.getString(json, "photoAuthor")
        isPanDownAllowed = JsonHelper.getBoolean(json, "isPanDownAllowed", true)
        yMinPan = JsonHelper.getFloatOr(json, "yMinPan", Float.NaN)
        yMaxPan = JsonHelper.getFloatOr(json, "yMaxPan", Float.NaN)
        actions = JsonHelper.getArray(json, "actions")?.let { a -> Actions(a.map { it.jsonPrimitive.content }) }
        surpriseMenuUi = JsonHelper.getArray(JsonHelper.getObject(json, "surpriseMenuUi"), "children")?.let { a ->
            LandscapeSurpriseMenu(a.map { child ->
                LandscapeSurpriseMenuItem(
                    checkNotNull(JsonHelper.getString(child, "id")),
                    checkNotNull(JsonHelper.getString(child, "label")),
                    JsonHelper.getString(child, "emoji")
                )
            })
        }
        orientationInfos.clear()
        JsonHelper.getObject(json, "orientations")?.forEach { (key, value) ->
            val info = OrientationInfo()
            info.pivot = Vector2(JsonHelper.getFloatOr(value, "pivotX", 0f), JsonHelper.getFloatOr(value, "pivotY", 0f))
            info.undisclosedSize = Size(JsonHelper.getFloatOr(value, "width", 0f), JsonHelper.getFloatOr(value, "height", 0f))
            orientationInfos[key.toInt()] = info
        }
        views.clear()
        JsonHelper.getArray(json, "views")?.forEach { element ->
            val view = LandscapeViewManifest(DEFAULT_VIEW_ID)
            view.readJson(element as JsonObject)
            views.add(view)
        }
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonHelper.putString(map, "name", name)
        JsonHelper.putString(map, "type", type)
        JsonHelper.putInt(map, "version", version)
        JsonHelper.putString(map, "photoUrl", photoUrl)
        JsonHelper.putString(map, "photoAuthor", photoAuthor)
        JsonHelper.putBoolean(map, "isPanDownAllowed", isPanDownAllowed)
        JsonHelper.putFloat(map, "yMinPan", yMinPan)
        JsonHelper.putFloat(map, "yMaxPan", yMaxPan)
        actions?.let { a -> map["actions"] = JsonArray(a.ids.map { JsonPrimitive(it) }) }
        surpriseMenuUi?.let { menu ->
            val menuMap = JsonHelper.createChildObject(map, "surpriseMenuUi")
            menuMap["children"] = JsonArray(menu.children.map { item ->
                val itemMap = LinkedHashMap<String, JsonElement>()
                JsonHelper.putString(itemMap, "id", item.id)
                JsonHelper.putString(itemMap, "label", item.label)
                JsonHelper.putString(itemMap, "emoji", item.emoji)
                JsonObject(itemMap)
            })
        }
        if (orientationInfos.isNotEmpty()) {
            val orientationsMap = JsonHelper.createChildObject(map, "orientations")
            for ((orientation, info) in orientationInfos) {
                val infoMap = JsonHelper.createChildObject(orientationsMap, orientation.toString())
                JsonHelper.putFloat(infoMap, "pivotX", info.pivot.x)
                JsonHelper.putFloat(infoMap, "pivotY", info.pivot.y)
                JsonHelper.putFloat(infoMap, "width", info.undisclosedSize.width)
                JsonHelper.putFloat(infoMap, "height", info.undisclosedSize.height)
            }
        }
        map["views"] = JsonArray(views.map { view ->
            val viewMap = LinkedHashMap<String, JsonElement>()
            view.writeJson(viewMap)
            JsonObject(viewMap)
        })
    }

    fun serializeToString(): String {
        val map = LinkedHashMap<String, JsonElement>()
        writeJson(map)
        return JsonHelper.stringify(JsonObject(map))
    }

    fun copy(): LandscapeManifest {
        val result = LandscapeManifest()
        result.readJson(JsonHelper.parseElement(serializeToString()) as JsonObject)
        return result
    }

    override fun toString(): String = serializeToString()

    companion object {
        const val DEFAULT_VIEW_ID = "main"
    }

    /** A photo landscape fills the screen to its bottom, so the copyright bar is drawn over it. */
    val toOverlayCopyrightBar: Boolean
        get() = type == "picture"
}
