package smalltown

import landscape3.Landscape
import landscape3.LandscapeView

/**
 * The small town landscape ("town"), with one view; its houses and street wait for the street
 * runtime.
 */
class SmallTownLandscape : Landscape() {
    override fun doInit() {
        setModel(LandscapeView(this))
    }
}
