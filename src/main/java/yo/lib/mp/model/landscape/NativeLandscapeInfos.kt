package yo.lib.mp.model.landscape

/**
 * Puts an info for every built-in landscape into the collection, before the stored infos are read
 * over them.
 */
object NativeLandscapeInfos {
    fun load() {
        for (id in NativeLandscapeIds.IDS) {
            if (LandscapeInfoCollection.getOrNull(id) == null) {
                LandscapeInfoCollection.put(LandscapeInfo(id))
            }
        }
    }
}
