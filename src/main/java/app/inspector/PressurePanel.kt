/*
 * Shows the pressure as a label followed by an arrow for the pressure trend. Update builds the
 * text, decides whether the arrow is shown, and works out the arrow's tint and alpha into fields.
 * ApplyStyle then pushes those fields and the inspector's text style onto the views, so refresh
 * can restyle them without recomputing. The trendToAngle function on the companion maps a trend
 * value to the arrow's angle in degrees.
 */
package app.inspector

import app.ui.skin.ArrowSkin
import core.Log
import graphics.sprite.TextField
import landscape2.LandscapeStage
import layout.HorizontalLayout
import i18n.Localizer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.FlowContainer
import yo.lib.mp.model.weather.WeatherUtil
import kotlin.math.abs

class PressurePanel : InspectorItem() {
    private val group: FlowContainer by lazy { createGroup(this) }
    private val label: TextField by lazy { createLabel(this) }
    /**
     * This field and alpha hold the arrow tint chosen in update, and applyStyle reuses them on
     * every refresh.
     */
    private var color = 0xffffff
    private var alpha = 1.0f

    private fun createArrow(p: PressurePanel): ArrowSkin {
        val stage = p.inspector.requireStage() as LandscapeStage
        val s = stage.uiManager.scale
        val arrow = ArrowSkin(stage.uiAtlas.createSprite("arrow1").apply { filterMode = 2 })
        // The pivot is offset by 2.5 units scaled by the UI scale, so rotation happens about a
        // point shifted from the sprite's origin.
        arrow.setPivotX(-2.5f * s)
        arrow.setPivotY(-2.5f * s)
        return arrow
    }

    private val arrow: ArrowSkin by lazy { createArrow(this) }

    private fun createGroup(p: PressurePanel): FlowContainer {
        val group = FlowContainer(HorizontalLayout().apply { setAlign(2) })
        group.setName("pressure")
        group.addChild(label)
        group.addChild(arrow)
        return group
    }

    private fun createLabel(p: PressurePanel): TextField {
        return p.inspector.createTextField("[pressure]")
    }

    override fun createChildren() {
    }

    override fun destroyChildren() {
    }

    override fun getRoot(): DisplayObject {
        return group
    }

    private fun applyStyle() {
        label.setMultColor(inspector.getTextColor())
        label.setAlpha(inspector.getTextAlpha())
        arrow.getImage().setColor(color)
        arrow.getImage().setAlpha(alpha * inspector.getTextAlpha())
    }

    override fun refresh() {
        applyStyle()
    }

    override fun update() {
        var showArrow = false
        val weather = inspector.momentModel.weather
        val pressure = weather.pressure
        var value = Localizer.translate("Pressure") + " "
        // Both values are reset to the text style on every update, so a highlight from an earlier
        // steep trend does not linger.
        color = inspector.getTextColor()
        alpha = inspector.getTextAlpha()
        // With an error or no weather, the label reads "Pressure ?" and showArrow stays false, so
        // the arrow is hidden.
        if (pressure.error != null || !weather.have) {
            value += "?"
        } else {
            value += WeatherUtil.formatPressureValue(weather)
            // An alpha of 1 makes the arrow's final alpha equal to the text alpha in applyStyle.
            alpha = 1f
            var delta = WeatherUtil.selectTrend(weather)
            if (!java.lang.Float.isNaN(delta)) {
                var steepness = abs(delta)
                // a steep trend gets a highlighted arrow
                if (steepness > 2 / 3f) {
                    // The threshold is the same 2/3 used in trendToAngle, so only the steepest 70°
                    // arrows are tinted red at 0.7 alpha.
                    color = 0xfc5052
                    alpha = 0.7f
                }
                arrow.setAngle((TrendAngles.trendToAngle(delta) * Math.PI / 180).toFloat())
                showArrow = true
            }
        }
        label.text = value
        arrow.setVisible(showArrow)
        applyStyle()
        group.invalidate()
    }

    companion object TrendAngles {
        /**
         * Steepness above 2/3 gives 70°, above 7/30 gives 25°, and anything else gives 0°. The
         * angle is then negated for rising trends and shifted by -90°. For example, delta 0.5
         * gives -115°, delta -0.5 gives -65°, and delta 0 gives -90°.
         */
        fun trendToAngle(delta: Float): Float {
            if (java.lang.Float.isNaN(delta)) {
                Log.error("PressureArrow, trend is Float.NaN, trend=" + delta)
                // Update never reaches this branch, because it checks for NaN before calling.
                return Float.NaN
            }
            val steepness = abs(delta)
            val angle = if (steepness > 2 / 3f) 70f else if (steepness > 7 / 30f) 25f else 0f
            return (if (delta > 0) -angle else angle) - 90
        }
    }
}
