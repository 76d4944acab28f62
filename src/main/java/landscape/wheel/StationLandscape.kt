package landscape.wheel

import landscape3.Landscape
import landscape3.LandscapeView

/**
 * The railway station landscape, with one view; its street with the trains and the terminal
 * (WheelLandscape) waits for the train runtime.
 */
class StationLandscape : Landscape() {
    /** The station landscape shown now. */
    val currentLandscape: StationLandscape
        get() = this

    override fun doInit() {
        setModel(LandscapeView(this))
    }

    /** Lays the parts out again after the window mode changed. */
    fun relayoutForWindowMode() {
        applySize()
    }
}
