/*
 * A pressable header button that shows the back arrow from the UI atlas, with a separate icon on
 * iOS; a click forwards to the window's back handling.
 */
package header

import build.BuildFlags
import landscape2.LandscapeStage
import app.ui.scheme.LandscapeGlView
import app.ui.button.PressButton

class BackButton(private val view: LandscapeGlView) : PressButton() {

    init {
        isInteractive = true
        isPressable = true
        setNewSkin(
            LandscapeStage.getInstance().uiAtlas.requireRegion(if (BuildFlags.isIos()) "ic_arrow_back_ios" else "ic_arrow_back")
        )
    }

    override fun onClick() {
        view.window.onBackPressed()
    }
}
