package town

import landscape3.Landscape
import landscape3.LandscapeView

/**
 * The americana town landscape, with one view; its street scene (welrivex.AmericanaWelriVex) waits
 * for the street runtime.
 */
class TownLandscape : Landscape() {
    override fun doInit() {
        setModel(LandscapeView(this))
    }
}
