package yo.lib.mp.model.landscape

import core.AppHolder

/**
 * Puts an info for every built-in landscape into the collection, before the stored infos are read
 * over them: its manifest is packaged as landscape/<short id>/manifest.json, and it has its one
 * default view.
 */
object NativeLandscapeInfos {
    fun load() {
        for (id in NativeLandscapeIds.IDS) {
            if (LandscapeInfoCollection.getOrNull(id) == null) {
                val path = "landscape/" + NativeLandscapeIds.findShortId(id) + "/manifest.json"
                val text = AppHolder.getContext().assets.open(path).bufferedReader().use { it.readText() }
                val info = NativeLandscapeDescription(text).createInfo()
                info.addView(LandscapeViewInfo(info))
                LandscapeInfoCollection.put(info)
            }
        }
    }
}
