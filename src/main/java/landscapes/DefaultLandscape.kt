package landscapes

import landscape3.Landscape
import landscape3.LandscapeView
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

/**
 * The empty landscape a nest shows until a real one has loaded: an info with an empty manifest
 * and one view, and no parts of its own.
 */
class DefaultLandscape : Landscape() {
    init {
        setInfo(LandscapeInfo(ID).also { it.manifest = LandscapeManifest() })
        setModel(LandscapeView(this))
    }

    override fun doInit() {
    }

    companion object {
        const val ID = "default"
    }
}
