package lc

import landscapecontext.LandscapeContext
import rs.lib.mp.pixi.Atlas
import skyrender.SkyRenderer

/**
 * The drawn sky, whose sun and moon come from the sky [atlas].
 */
class ClassicSky(landscape: LandscapeContext, skyRenderer: SkyRenderer, private val atlas: Atlas) : Sky(landscape, skyRenderer) {
    fun getAtlas(): Atlas = atlas
}
