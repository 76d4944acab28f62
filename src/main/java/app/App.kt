package app

import landscape2.LandscapeStage
import rs.lib.mp.pixi.UiAtlas

/**
 * The running app as its screens reach it
 */
class App private constructor() {
    /**
     * The atlas of the app's own UI art, on the landscape stage
     */
    fun getUiAtlas(): UiAtlas = LandscapeStage.getInstance().uiAtlas

    companion object {
        private val instance = App()

        @JvmStatic
        fun getInstance(): App = instance
    }
}
