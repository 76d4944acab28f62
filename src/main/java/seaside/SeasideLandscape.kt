package seaside

import landscape.element.ElementLayer
import landscape3.Landscape
import landscape3.LandscapeView

/**
 * The seaside landscape: its art (the "seaside" sprite tree), the sea and the shore under the
 * horizon.
 */
class SeasideLandscape : Landscape() {
    override fun doInit() {
        val view = LandscapeView(this)
        setModel(view)
        val art = ElementLayer("seaside")
        art.assetPath = requiredAssetsUrl + "/seaside"
        view.rootPart.addChild2(art)
    }
}
