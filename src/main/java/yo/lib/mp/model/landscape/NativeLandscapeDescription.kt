/*
 * Builds a LandscapeInfo for a built-in landscape from its manifest JSON text. The info's id is
 * the manifest's "id" value, and its local asset path comes from the mapped, prefix-stripped id.
 */
package yo.lib.mp.model.landscape

import json.JsonConverter
import rs.lib.mp.json.JsonHelper

class NativeLandscapeDescription(var manifestJsonText: String) {
    fun createInfo() :LandscapeInfo {
        val json = JsonConverter.toJsonObject(JsonHelper.parseElement(manifestJsonText))
        val manifest = LandscapeManifest()
        manifest.readJson(json)
        manifest.isPanDownAllowed = false
        manifest.seal()
        val oldId = JsonHelper.getString(json, "id") as String
        val info = LandscapeInfo(oldId)
        info.manifest = manifest
        // The path uses the mapped id while the info keeps the old one. For example,
        // "com.yowindow.village2" maps to "com.yowindow.village", which gives localPath
        // "landscape/village".
        var id = NativeLandscapeIds.oldIdToNewId(oldId)
        if (oldId.indexOf("com.yowindow.") != -1) id =
            id.substring("com.yowindow.".length)
        info.localPath = "$ASSETS_PATH/$id"
        return info
    }

    companion object {
        private const val ASSETS_PATH = "landscape"
    }
}
