package app.street.vehicle

import app.planes.PlanesPart
import landscape.element.ElementLayer
import landscape3.Landscape
import landscape3.LandscapeView

/**
 * The airport landscape: its runway, where planes of the shared aircraft art take off now and
 * then.
 */
class AirportLandscape : Landscape() {
    override fun doInit() {
        val view = LandscapeView(this)
        setModel(view)
        val art = ElementLayer("airport")
        art.assetPath = requiredAssetsUrl + "/airport"
        view.rootPart.addChild2(art)
        val planes = PlanesPart("planes", arrayOf("Boing1", "Jet1"))
        planes.pseudoZ = 1000f
        view.rootPart.addChild2(planes)
    }
}
