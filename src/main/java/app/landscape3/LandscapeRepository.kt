package app.landscape3

import app.landscape.ui.LandscapeViewItem

/**
 * One category of the user's own landscapes ("author" or "recent") as the organizer lists them,
 * kept in files or in document storage.
 */
abstract class LandscapeRepository {
    /**
     * The storage can be read now.
     */
    abstract fun isAvailable(): Boolean

    /**
     * Stub items of the landscapes found, newest first; [loadViewItemInfo] fills one in.
     */
    abstract fun loadViewItems(): List<LandscapeViewItem>

    /**
     * Reads the manifest of a listed item in the background; [callback] gets the loaded item, and
     * is not called when the load fails.
     */
    abstract fun loadViewItemInfo(item: LandscapeViewItem, callback: (LandscapeViewItem) -> Unit)

    abstract fun containsLandscape(landscapeId: String): Boolean

    abstract fun deleteLandscape(landscapeItem: LandscapeViewItem): Boolean
}
