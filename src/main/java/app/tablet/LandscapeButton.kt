/*
 * Round button that opens the landscape list and darkens its icon to draw attention. The default
 * tap records the tap in GeneralOptions, applies options and opens landscapes, all on the model
 * thread. landscapeAction starts as that same action and can be replaced. Every options change
 * posts updateHighlight to the button's thread, and applyAlphaOn/Off force the highlight through
 * selected2. guideController is disposed when the button leaves the stage.
 */
package app.tablet

import app.services.AnalyticsFacade
import app.ui.scheme.LandscapeGlView
import core.DebugFlags
import core.Platform
import header.ButtonTooltip
import landscape2.LandscapeStage
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.gl.ui.AlphaSkin
import rs.lib.mp.gl.ui.RsButton
import time.TimeUtils
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

class LandscapeButton(val view: LandscapeGlView) : RsButton() {

    private val landscapeListener: ObjectEventListener<Any?>
    private var highlighted = false
    private var selected2 = false

    var guideController: ButtonTooltip? = null
        set(value) {
            // Assigning a controller while one is already set throws, so assign null first to
            // replace it.
            check(field == null || value == null) { "guideController is already set" }
            field = value
        }
    var tapAction: () -> Unit = {
        Platform.modelThreadController.post {
            GeneralOptions.landscapeButtonTapped()
            YoModel.options.apply()
            view.getWindowModel().openLandscapes()
        }
    }

    /**
     * Takes tapAction's value at construction, so reassigning tapAction later leaves
     * landscapeAction unchanged.
     */
    var landscapeAction: () -> Unit = tapAction
    private var typeName = "round-button"

    init {
        name = "landscapeButton"
        isInteractive = true
        isPressable = true
        setFixedSkin(true)
        setNewSkin(LandscapeStage.getStage().iconAtlas.createSprite("landscape"))
        setLimits(view.screen.buttonLimits)

        landscapeListener = object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                threadController.post {
                    if (isDisposed) return@post
                    updateHighlight()
                }
            }
        }
    }

    override fun onClick() {
        AnalyticsFacade.delegate.logEvent("landscape_button_action", null)
        landscapeAction()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        checkNotNull(getNewSkin()).setColor(0xffffff)
        // Resets the colour to white and the flag to false together, so that setHighlighted's
        // unchanged-value shortcut cannot leave a stale colour.
        highlighted = false
        updateHighlight()

        // Enlarge the hit area
        width *= 1.2F
        height *= 1.2F

        Platform.modelThreadController.post {
            if (isDisposed) return@post
            YoModel.options.onChange.addListener(landscapeListener)
        }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()

        Platform.modelThreadController.post {

            YoModel.options.onChange.removeListener(landscapeListener)
        }

        // The listener is removed by the posted call on the model thread.
        guideController?.dispose()
    }

    fun applyAlphaOn() {
        (getUpSkin() as AlphaSkin).startHighlight()
        selected2 = true
        updateHighlight()
    }

    fun applyAlphaOff() {
        (getUpSkin() as AlphaSkin).stopHighlight()
        selected2 = false
        updateHighlight()
    }

    private fun setHighlighted(value: Boolean) {
        // applyColor runs only on a real change.
        if (highlighted == value) return
        highlighted = value
        applyColor()
    }

    private fun applyColor() {
        val skin = checkNotNull(getNewSkin())
        if (highlighted) {
            skin.setColor(0x0)
            skin.colorTransform = null
        } else {
            skin.setColor(0xffffff)
        }
    }

    private fun updateHighlight() {

        val now = TimeUtils.now()
        val isFreshButton: Boolean
        val tapTieStamp = GeneralOptions.landscapeButtonTapTimestamp

        // Tapped within the last 30 days
        isFreshButton = now - tapTieStamp <= 1000L * 60 * 60 * 24 * 30

        // Test and demo builds never highlight. Otherwise any one of selected2, a tap older than
        // the window, or no landscape ever selected is enough.
        setHighlighted(
                !DebugFlags.isTestBuild && !DebugFlags.isDemoBuild
                        && (selected2 || !isFreshButton || !GeneralOptions.wasAnyLandscapeSelected)
        )

    }

    override fun getTypeName(): String {
        return typeName
    }

    override fun setTypeName(typeName: String) {
        this.typeName = typeName
    }
}
