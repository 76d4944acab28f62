package platform

import android.content.Intent
import core.AppHolder
import yo.lib.mp.model.YoModel

/**
 * Intents of the app's own screens.
 */
object IntentFactory {
    /**
     * The landscape organizer, with the location's landscape selected.
     */
    fun createLandscapeOrganizerIntent(locationId: String): Intent =
        Intent().setClassName(AppHolder.context, "yo.tv.landscapes.TvLandscapeOrganizerActivity")
            .putExtra("selectedLandscapeId", YoModel.landscapeManager.findLandscapeIdForLocationId(locationId))

    /**
     * The landscape organizer, to pick a landscape; the given one is selected.
     */
    fun createLandscapePickerIntent(landscapeId: String): Intent =
        Intent().setClassName(AppHolder.context, "yo.tv.landscapes.TvLandscapeOrganizerActivity")
            .putExtra("selectedLandscapeId", landscapeId)
}
