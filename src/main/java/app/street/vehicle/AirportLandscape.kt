package app.street.vehicle

import landscape3.Landscape
import landscape3.LandscapeView

/**
 * The airport landscape, with one view; its planes and airfield traffic (app.planes) wait for the
 * plane runtime.
 */
class AirportLandscape : Landscape() {
    override fun doInit() {
        setModel(LandscapeView(this))
    }
}
