package screen

import landscape3.LandscapePart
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
}
