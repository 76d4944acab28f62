/*
 * Shows the moon phase as a percentage label followed by an arrow, laid out in a horizontal flow
 * group. The group, label and arrow are lazy and are created on first use after attach has set the
 * inspector. Update writes the text and tilts the arrow by whether the moon is growing. Refresh
 * only reapplies the inspector's text color and alpha.
 */
package app.inspector

import app.ui.skin.ArrowSkin
import graphics.sprite.TextField
import landscape2.LandscapeStage
import layout.HorizontalLayout
import i18n.Localizer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.FlowContainer
import kotlin.math.roundToInt

class MoonPhasePanel : InspectorItem() {
    /**
     * Creating the group touches label and arrow, so all three views come into existence together.
     */
    private val group: FlowContainer by lazy { createGroup(this) }
    private val label: TextField by lazy { createLabel(this) }

    private fun createArrow(): ArrowSkin {
        // The atlas comes from the stage singleton here, not from the inspector's stage.
        val arrow = ArrowSkin(LandscapeStage.getInstance().uiAtlas.createSprite("arrow1").apply { filterMode = 2 })
        return arrow
    }

    private val arrow: ArrowSkin by lazy { createArrow() }

    private fun createGroup(p: MoonPhasePanel): FlowContainer {
        val group = FlowContainer(HorizontalLayout().apply { setAlign(2) })
        group.setName("moonPhase")
        group.addChild(label)
        group.addChild(arrow)
        return group
    }

    private fun createLabel(p: MoonPhasePanel): TextField {
        return p.inspector.createTextField("[moonPhase]")
    }

    override fun createChildren() {
    }

    override fun destroyChildren() {
    }

    override fun getRoot(): DisplayObject {
        return group
    }

    private fun applyStyle() {
        group.setColorLight(inspector.getTextColor())
        group.setAlpha(inspector.getTextAlpha())
    }

    override fun refresh() {
        applyStyle()
    }

    override fun update() {
        val s = Localizer.translate("Moon Phase")
        // The phase fraction is scaled and rounded, so 0.456 becomes "46%".
        val percent = (inspector.momentModel.astro.sunMoonState.phase * 100).roundToInt().toString() + "%"
        val message = "$s $percent"
        label.text = message
        val growing = inspector.momentModel.day.isMoonGrowing()
        // Degrees are converted to radians: -155° while growing gives about -2.705 rad, and -25°
        // otherwise gives about -0.436 rad.
        arrow.setAngle(((if (growing) -155f else -25f) * Math.PI / 180f).toFloat())
        // Changing the text changes the label width, so the flow group has to lay out again.
        group.invalidate()
        applyStyle()
    }

    companion object
}
