/*
 * Shows or hides the screen's actions panel from a toggle button, and mirrors
 * UiOptions.areLandscapeActionsVisible in the button's selected state. A click changes the panel
 * at once on the calling thread and posts the option write to the model thread. Option changes
 * come back through landscapeListener. It reads the flag on the model thread and posts setSelected
 * to the button's own thread. The button's own visibility is recomputed when it is added to the
 * stage and on each landscape switch.
 */
package app.tablet

import app.services.AnalyticsFacade
import app.ui.scheme.LandscapeGlView
import core.Platform
import landscape2.LandscapeStage
import landscape3.Landscape
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.gl.ui.RsButton
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.UiOptions

/**
 * Round toggle button that shows or hides the screen's actions panel and keeps its selected state in
 * step with UiOptions.areLandscapeActionsVisible.
 */
class LandscapeActionsButton(private val view: LandscapeGlView) : RsButton() {
    val screen: LandscapeHud
        get() = view.screen

    val landscape: Landscape
        get() = screen.landscapeNest.landscape
    private val landscapeListener: ObjectEventListener<Any?>
    private var typeName = "round-button"

    init {
        isInteractive = true
        isPressable = true
        setToggleable(true)
        setLimits(screen.buttonLimits)
        setNewSkin(LandscapeStage.getStage().iconAtlas.createSprite("smile"))

        landscapeListener = object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                scheduleVisibilityUpdate()
            }
        }
    }

    override fun onClick() {
        AnalyticsFacade.delegate.logEvent("landscape_actions_button_action", null)
        // The panel follows the selected state as it stands when onClick runs; the option is
        // written and applied later on the model thread.
        val selected = isSelected()
        screen.actionsPanel.isVisible = selected
        Platform.modelThreadController.post {
            UiOptions.areLandscapeActionsVisible = selected
            YoModel.options.apply()
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        screen.landscapeNest.changeDispatcher.addCallback(::onLandscapeSwitch)
        Platform.modelThreadController.post {
            // Syncs the selected state before the listener is attached, so the button shows the
            // stored flag even if no option change follows.
            scheduleVisibilityUpdate()

            YoModel.options.onChange.addListener(landscapeListener)
        }
        updateVisible()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        screen.landscapeNest.changeDispatcher.removeCallback(::onLandscapeSwitch)

        Platform.modelThreadController.post {
            YoModel.options.onChange.removeListener(landscapeListener)
        }
    }

    private fun onLandscapeSwitch(e: Any?) {
        updateVisible()
    }

    private fun scheduleVisibilityUpdate() {
        // In every shown call the flag is read on the model thread, and only the captured value
        // crosses to the button's thread.
        val areLandscapeActionsVisible = UiOptions.areLandscapeActionsVisible
        threadController.post {
            setSelected(areLandscapeActionsVisible)
        }
    }

    private fun updateVisible() {
        // Visible only when the current landscape's manifest lists actions, screen.getTime() is 0
        // and the display mode is not 2. A landscape with no info counts as having no actions.
        var isVisible = landscape.landscapeInfoOrNull?.manifest?.actions != null && screen.getTime() == 0 && view.getDisplayMode() != 2
        setVisible(isVisible)
    }

    override fun getTypeName(): String {
        return typeName
    }

    override fun setTypeName(typeName: String) {
        this.typeName = typeName
    }

    companion object
}
