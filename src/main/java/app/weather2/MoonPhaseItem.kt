package app.weather2

import graphics.sprite.BlurFilter
import graphics.sprite.TextLabelFactory
import layout.RoundRectBuilder
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.FlowContainer
import landscape2.LandscapeStage
import ui.skin.Arrow
import i18n.Localizer
import kotlin.math.roundToInt

/**
 * Moon phase label with an arrow showing whether the moon is growing or waning.
 */
class MoonPhaseItem : WeatherItem() {

    private var initialized = false
    private lateinit var container: FlowContainer
    private lateinit var txt: BlurFilter
    private lateinit var arrow: Arrow

    override fun computeModel() {
        // Guard so repeated computeModel calls build the views only once.
        if (initialized) return
        initialized = true
        val rrBuilder = RoundRectBuilder().apply {
            setVerticalAlign(2)
        }

        container = FlowContainer(rrBuilder).apply {
            name = "moonPhase"
        }

        txt = TextLabelFactory.create(host().resources).apply {
            alignment = 0
        }
        container.addChild(txt)

        arrow = Arrow(LandscapeStage
            .instance()
            .uiAtlas
            .createSprite("arrow1")
            .apply {
                setFiltering(2)
            }
        )
        container.addChild(arrow)
    }

    override fun postComputeModel() {
        applyColors()
    }

    override fun updateModel() {
        val title = Localizer.translate("Moon Phase")
        val phase = host().model.astro.sunMoonState.moonPhase
        // The phase is a fraction, e.g. 0.456 gives "46%".
        val percent = "${(phase * 100.0f).roundToInt()}%"
        txt.setText("$title $percent")

        val growing = host().model.day.isMoonGrowing

        // The arrow points at -155 degrees for a growing moon and -25 degrees otherwise; these are
        // not colors despite the names.
        val arrowColor = -155.0f

        val notArrowColor = -25.0f

        val color = if (growing) arrowColor else notArrowColor
        // Degrees to radians, e.g. -155 gives about -2.705.
        arrow.setAngle((color * kotlin.math.PI / 180.0f).toFloat())

        // Re-lays out the row after the text width changes.
        container.validate()

        applyColors()
    }

    override fun dispose() {
    }

    override fun view(): DisplayObject {
        return container
    }

    private fun applyColors() {
        container.colorLight = host().multColor
        container.alpha = host().alpha
    }

    companion object
}
