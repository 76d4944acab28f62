package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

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

    val views: MutableList<LandscapeViewManifest> = ArrayList()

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
}
