package cleanup

import app.landscape.ui.LandscapeViewItem
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * After [item] is deleted, a default landscape that was this one goes back to the built-in one.
 */
fun cleanUpLandscape(item: LandscapeViewItem) {
    val manager = YoModel.landscapeManager
    if (manager.getDefaultLandscapeId() == item.landscapeId) {
        manager.setDefaultLandscapeId(NativeLandscapeIds.ID_LANDSCAPE_CLASSIC)
    }
}
