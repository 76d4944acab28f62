package sky

import landscape3.Landscape
import landscape3.LandscapeView

/**
 * A landscape of sky alone: one view, which draws the sky, and no parts of its own.
 */
class SkyLandscape : Landscape() {
    override fun doInit() {
        setModel(LandscapeView(this))
    }
}
