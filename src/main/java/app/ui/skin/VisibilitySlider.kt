/*
 * Debug slider that sets the visibility of YoModel.debugWeather between 50 and 10000, treating
 * 10000 as unlimited. On attach it sets the range, takes its start value from the landscape's
 * current weather visibility, installs the formatter and label, and subscribes to option changes.
 * Option changes are queued on threadController and show or hide the slider according to
 * DebugOptions.isVisibilityVisible. Showing the slider also resets the debug visibility.
 */
package app.ui.skin

import app.tablet.LandscapeHud
import i18n.Localizer
import app.mathutil.NumberUtils
import rs.lib.mp.event.ObjectEventListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions

class VisibilitySlider(private val screen: LandscapeHud) : Slider() {
    private val optionsListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            threadController.enqueue {
                isVisible = DebugOptions.isVisibilityVisible
            }
        }
    }

    private val weatherListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            // The debug visibility is cleared, then set either as unlimited (slider exactly at
            // 10000) or as the numeric value, then validated and reapplied.
            val value = getValue()
            val weather = checkNotNull(YoModel.debugWeather)
            weather.visibility.clear()
            if (value == 10000f) {
                weather.visibility.setUnlimited(true)
            } else {
                weather.visibility.value = value
            }
            weather.visibility.validate()
            weather.invalidate()
            weather.apply()
        }
    }

    init {
        name = "visibilitySlider"
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Height is 10 units times the UI scale, e.g. scale 2 gives 20.
        height = 10 * requireStage().getUiManager().scale
        setMinValue(50f)
        setMaxValue(10000f)
        setValue(screen.landscapeModel.sceneModel.momentModel.weather.visibility.value)
        onValueChanged.add(weatherListener)
        setFormatter(VisibilityFormatter())
        setLabelText(Localizer.translate("Visibility") + " ")
        YoModel.options.onChange.add(optionsListener)
        isVisible = DebugOptions.isVisibilityVisible
    }

    override fun doStageRemoved() {
        YoModel.options.onChange.remove(optionsListener)
        super.doStageRemoved()
    }

    override var isVisible: Boolean
        get() = super.isVisible
        set(value) {
            // Only showing the slider clears the debug visibility and reapplies the weather;
            // hiding it leaves the weather unchanged.
            super.isVisible = value
            if (!value) {
                return
            }
            val weather = checkNotNull(YoModel.debugWeather)
            weather.visibility.clear()
            weather.invalidate()
            weather.apply()
        }

    class VisibilityFormatter : Slider.ValueFormatter() {
        override fun format(value: Float): String {
            // The label shows the value as a rounded whole number with no unit.
            return "" + NumberUtils.roundFloatToInt(value)
        }
    }
}
