package lc

import landscapecontext.LandscapeContext
import rs.lib.mp.pixi.DisplayContainer
import screen.ScreenController
import sky2.SkyEvents
import skyrender.SkyRenderer
import yo.lib.mp.model.location.moment.MomentAstro

/**
 * The sky over a landscape: the boxes that draw it ([SkyBox]), the [skyRenderer] that places the
 * sun and the moon, and the [landscape] whose moment it shows.
 */
open class Sky(val landscape: LandscapeContext, val skyRenderer: SkyRenderer) : DisplayContainer() {
    /** The moment's sun and moon. */
    fun getSky(): MomentAstro = landscape.astro

    /** The thunderstorm's bolts, sent by the sky's [host]. */
    val events = SkyEvents()

    /** The landscape view's sky part that shows this sky. */
    lateinit var host: ScreenController
}
