package app.tablet

import app.ui.button.BaseController
import graphics.sprite.TextField
import graphics.sprite.TextLabelFactory
import i18n.Localizer

/**
 * The first line of the hud's info flow: who took the photo of a photo landscape. It is shown
 * only while the landscape names a photo author.
 */
class InfoPanel(private val screen: LandscapeHud) : BaseController() {
    private var label: TextField? = null

    private val landscapeListener: (Any?) -> Unit = { update() }

    public override fun update() {
        val author = screen.landscape.landscapeInfoOrNull?.manifest?.photoAuthor
        setVisible(author != null)
        val label = label ?: return
        label.setText(Localizer.translate("Photo") + ": " + (author ?: ""))
        invalidate()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        if (label == null) {
            val label = TextLabelFactory.create(requireStage().uiManager.theme!!.mediumFontStyle)
            addChild(label)
            this.label = label
        }
        screen.landscapeNest.changeDispatcher.add(landscapeListener)
        update()
    }

    override fun doStageRemoved() {
        screen.landscapeNest.changeDispatcher.remove(landscapeListener)
        super.doStageRemoved()
    }

    override fun onLayout() {
        val label = label ?: return
        applySize(label.width, label.height, false)
    }
}
