/*
 * Shows the moon phase as a text label followed by an arrow in a horizontal flow container.
 * createView builds these only once, guarded by initialized. updateView and applyColors use the
 * lateinit fields, so createView must run before them.
 */
package app.weather2

import graphics.sprite.TextField
import graphics.sprite.TextLabelFactory
import layout.HorizontalLayout
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.FlowContainer
import landscape2.LandscapeStage
import app.ui.skin.ArrowSkin
import i18n.Localizer
import kotlin.math.roundToInt

class MoonPhaseItem : WeatherItem() {

    private var initialized = false
    private lateinit var container: FlowContainer
    private lateinit var txt: TextField
    private lateinit var arrow: ArrowSkin

    override fun createView() {
        if (initialized) return
        initialized = true
        val rrBuilder = HorizontalLayout().apply {
            setVerticalAlign(2)
        }

        container = FlowContainer(rrBuilder).apply {
            name = "moonPhase"
        }

        txt = TextLabelFactory.create(inspector.smallFontStyle).apply {
            alignment = 0
        }
        container.addChild(txt)

        arrow = ArrowSkin(LandscapeStage
            .getInstance()
            .uiAtlas
            .createSprite("arrow1")
            .apply {
                filterMode = 2
            }
        )
        container.addChild(arrow)
    }

    override fun applyStyle() {
        applyColors()
    }

    override fun updateView() {
        val title = Localizer.translate("Moon Phase")
        val phase = inspector.momentModel.astro.sunMoonState.phase
        // The phase is shown as a rounded percent; for example, 0.456 gives "46%".
        val percent = "${(phase * 100.0f).roundToInt()}%"
        txt.setText("$title $percent")

        val growing = inspector.momentModel.day.isMoonGrowing()

        val arrowColor = -155.0f

        val notArrowColor = -25.0f

        val color = if (growing) arrowColor else notArrowColor
        // The angle is written in degrees and converted to radians: -155 when the moon is growing,
        // -25 otherwise.
        arrow.setAngle((color * kotlin.math.PI / 180.0f).toFloat())

        // Lays out the flow again after the text width changes.
        container.validate()

        applyColors()
    }

    override fun disposeView() {
    }

    override val view: DisplayObject get() {
        return container
    }

    private fun applyColors() {
        // Tint and alpha apply to the whole container, text and arrow alike.
        container.setColorLight(inspector.textColor)
        container.alpha = inspector.textAlpha
    }

    companion object
}
