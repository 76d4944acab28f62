/*
 * Sets up the header's overflow button and drives a highlight on its skin that advertises a sale.
 * setup() applies size, padding and icon and attaches the listeners. When the button first reaches
 * the stage, the sale conditions are checked on a posted task. If they hold, the highlight starts
 * on the header's thread. A click stops the highlight and marks the sale seen. dispose() sets a
 * flag that posted tasks check, removes both listeners and stops any highlight still running.
 */
package header

import core.DebugFlags
import core.Log
import core.Platform
import landscape2.LandscapeStage
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.event.VoidEventListener
import rs.lib.mp.pixi.Sprite2
import rs.lib.mp.gl.ui.AlphaSkin
import app.ui.button.PressButton
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions
import window.WizardHandlerBase

class MoreMenuController(private val header: HeaderView) {

    /**
     * Posted tasks may run after dispose(), so they check this flag before touching the button or
     * the controller.
     */
    private var disposed = false

    private val moreButton: PressButton
        get() = header.regularButton
    /**
     * On click, stops any highlight at once, then posts the marking of the sale as seen, which is
     * skipped if disposed by then.
     */
    private val alphaListener = ObjectEventListener<Any?> {
        val skin = moreButton.getUpSkin() as AlphaSkin
        if (skin.isHighlighted) skin.stopHighlight()
        Platform.threadController.post {
            if (disposed) return@post
            (header.stageModel.uiController as WizardHandlerBase).markSaleSeen()
        }
    }

    private val addedToStageListener: VoidEventListener = VoidEventListener {
        // Removes itself first, so the sale check runs only the first time the button is added to
        // the stage.
        moreButton.onAddedToStage.remove(addedToStageListener)
        Platform.threadController.post {
            val isSaleMode = YoModel.licenseManager.isSaleMode()
            val isSaleSeen = if (isSaleMode) {
                val isFeatureSeen =
                    YoModel.licenseManager.getDiscountSaleFeatureId()?.let { GeneralOptions.wasFeatureSeen(it) } ?: true
                isFeatureSeen
            } else false
            // Every condition must hold: free license, tutorial complete, landscape button tapped
            // before, sale mode on, and sale not yet seen.
            val showNotifier = YoModel.licenseManager.isFree() && GeneralOptions.isTutorialComplete &&
                GeneralOptions.wasLandscapeButtonTapped && YoModel.licenseManager.isSaleMode() && !isSaleSeen
            if (!showNotifier) return@post
            header.threadController.post {
                if (disposed) return@post
                val skin = moreButton.getUpSkin() as AlphaSkin
                skin.startHighlight()
            }
        }
    }

    fun dispose() {
        disposed = true
        moreButton.clicked.remove(alphaListener)
        moreButton.onAddedToStage.remove(addedToStageListener)

        // A button that is off the stage keeps its skin untouched.
        if (moreButton.stage == null) return
        val skin = moreButton.getUpSkin() as AlphaSkin
        if (skin.isHighlighted) {
            // A failure while stopping the highlight is logged, or rethrown as
            // IllegalStateException when DebugFlags.crashOnError is set.
            try {
                skin.stopHighlight()
            } catch (e: Exception) {
                val message = """
                        Unexpected crash, cause...
                        ${Log.format(e)}
                        """.trimIndent()
                if (DebugFlags.crashOnError) throw IllegalStateException(message)
                Log.error(message)
            }
        }
    }

    fun setup() {
        val hitTester = header.stageModel.stage.hitTester
        val scale = hitTester.scale
        val atlas = LandscapeStage.getInstance().uiAtlas
        val isSimple = header.stageModel.getDisplayMode() == 2
        // In display mode 2 the button is hidden, though it is still sized, skinned and given its
        // listeners.
        if (isSimple) {
            moreButton.isVisible = false
        }
        // Left and right padding both equal the header font size times the hit-tester scale.
        moreButton.setPaddingLeft(header.fontSize * scale)
        moreButton.setPaddingRight(header.fontSize * scale)
        moreButton.width = header.buttonSize.toFloat()
        val regular = Sprite2(atlas.requireTexture("ic_more_vert_white_24dp"))
        moreButton.setNewSkin(regular)
        moreButton.setAlphaKey("alpha")
        moreButton.clicked.add(alphaListener)
        moreButton.onAddedToStage.add(addedToStageListener)
    }

}
