package seaside

import landscape3.Landscape
import landscape3.LandscapeView

/**
 * The seaside landscape, with one view; its sea and shore parts wait for the water runtime.
 */
class SeasideLandscape : Landscape() {
    override fun doInit() {
        setModel(LandscapeView(this))
    }
}
