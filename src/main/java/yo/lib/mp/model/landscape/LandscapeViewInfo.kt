package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

/**
 * A view of a landscape: its manifest, once the landscape's manifest is loaded, and what the
 * user set for it (stored with the landscape).
 */
class LandscapeViewInfo(val landscapeInfo: LandscapeInfo) {
    /**
     * Null for the landscape's default view, whose files carry no view prefix ("photo.jpg").
     */
    var id: String? = null

    /**
     * The user's own settings of the view, kept as written.
     */
    var customJson: JsonObject? = null

    val hasManifest: Boolean
        get() = landscapeInfo.hasManifest && id.let { it == null || landscapeInfo.manifest.hasView(it) }

    val manifest: LandscapeViewManifest
        get() {
            val id = id ?: return landscapeInfo.manifest.defaultView
            return checkNotNull(landscapeInfo.manifest.views.firstOrNull { it.id == id }) { "view manifest missing, id=$id" }
        }

    val isNight: Boolean
        get() = manifest.isNight

    private var waterInfo: WaterInfo? = null

    /**
     * Where the picture's water lies, for a view whose manifest has water
     */
    val water: WaterInfo?
        get() {
            if (!hasManifest || manifest.water == null) return null
            return waterInfo ?: WaterInfo(this).also { waterInfo = it }
        }

    fun invalidate() {
        landscapeInfo.invalidateAll()
    }

    fun readJson(json: JsonObject) {
        id = JsonHelper.getString(json, "id") ?: id
        customJson = JsonHelper.getObject(json, "custom")
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonHelper.putString(map, "id", id)
        JsonHelper.putObject(map, "custom", customJson)
    }

    companion object {
        const val ID_NIGHT = "night"
    }
}
