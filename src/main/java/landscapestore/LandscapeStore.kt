package landscapestore

import app.landscape.ui.LandscapeViewItem
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * The landscapes the app knows; a removed landscape's info is dropped.
 */
object LandscapeStore {
    fun remove(item: LandscapeViewItem) {
        LandscapeInfoCollection.remove(item.landscapeId)
    }
}
