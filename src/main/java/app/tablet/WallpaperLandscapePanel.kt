/*
 * Landscape panel for the wallpaper nest; it starts hidden in every build but debug builds.
 */
package app.tablet

import core.DebugFlags
import landscape3.LandscapeNest

class WallpaperLandscapePanel(landscapeNest: LandscapeNest) : app.ui.skin.LandscapePanel(landscapeNest) {
    private var typeName = "WallpaperLandscapePanel"

    init {
        if (!DebugFlags.isDebugBuild) this.hidden = true
    }

    override fun getTypeName(): String {
        return typeName
    }

    companion object
}
