package screen

import landscape3.LandscapePart
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import skyrender.SkyRenderer

/**
 * The sky layer of a landscape view: it holds the renderer that draws the sky behind the
 * landscape picture.
 */
class ScreenController : LandscapePart("sky") {
    val skyContext = SkyContext()

    class SkyContext {
        val renderer = SkyRenderer()
    }

    /** The sky's display object; it exists before attach and becomes this part's own when none is found. */
    val skyView = DisplayContainer()

    override fun createDob(): DisplayObject = skyView
}
