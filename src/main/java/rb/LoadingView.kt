package rb

import landscape3.Landscape
import landscape3.LandscapeView
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeViewInfo

/**
 * The view a landscape shows while its own views load; it has no manifest and draws nothing.
 */
class LoadingView(landscape: Landscape) : LandscapeView(landscape, LandscapeViewInfo(LandscapeInfo(ID))) {
    override fun onInit() {
    }

    override fun onLayout() {
    }

    /**
     * It has no horizon for the sun's glow to set behind, so nothing is added on attach.
     */
    override fun onAttached() {
    }

    companion object {
        const val ID = "loading"
    }
}
