/*
 * Runs the pan-and-crop step on the GL screen. doGlStart shows instructions, disables the nest
 * controls, switches the nest to "manifest" mode, locks the landscape and subscribes to transform
 * and scroll changes, and doGlFinish reverses each of these and returns to "info" mode. The
 * instruction label hides while a transform is active, and the up and next buttons hide while the
 * controller's timer runs. Leaving the page requests a save.
 */
package yo.lib.mp.window.edit

import i18n.Localizer

class PanPage : GlPage(Localizer.get("Pan and Crop")) {

    private fun onPanStateChange(e: Any?) {
        updateMessageLabelVisibility()
    }

    private fun onLandscapeTransformingChange(e: Any?) {
        updateControlsVisibility()
    }

    private fun updateControlsVisibility() {
        screen.upButton.setVisible(!landscapeNest.controller.isTimerRunning)
        screen.nextButton.setVisible(!landscapeNest.controller.isTimerRunning)
    }

    override fun doFinish() {
        super.doFinish()
        host.requestSave()
    }

    private fun updateMessageLabelVisibility() {
        host.messageLabel.setVisible(!landscapeNest.controller.transformActive)
    }

    override fun doGlFinish() {
        val c = landscapeNest.controller
        // Bound references to the same method on the same page compare equal, so these calls
        // remove the listeners added in doGlStart.
        c.onTransformChange.removeListener(::onPanStateChange)
        c.onScrollChange.removeListener(::onLandscapeTransformingChange)
        c.setLandscapeLocked(false)
        host.messageLabel.setVisible(false)
        landscapeNest.setControlsEnabled(true)
        landscapeNest.setMode("info")
    }

    override fun doGlStart() {
        super.doGlStart()
        host.messageLabel.setVisible(true)
        host.messageLabel.setText(
            """
        ${Localizer.get("Arrange the landscape on the screen")}
        ${Localizer.get("Zoom with your fingers")}
        """.trimIndent()
        )
        screen.reset()
        landscapeNest.setControlsEnabled(false)
        landscapeNest.setMode("manifest")

        val c = landscapeNest.controller
        c.setLandscapeLocked(true)
        c.onTransformChange.addListener(::onPanStateChange)
        c.onScrollChange.addListener(::onLandscapeTransformingChange)
        // Visibility is set once from the current state, without waiting for the first change
        // event.
        updateMessageLabelVisibility()
        updateControlsVisibility()
    }

    override fun doLayout() {
    }

}
