/*
 * Shows pressure as a text label with a trend arrow in a horizontal flow container that createView
 * builds once. updateView decides visibility from the weather data and its error, formats the
 * value, and picks the text color, arrow angle and arrow alpha from the trend. applyColors then
 * pushes the stored textColor and arrowAlpha onto the label and arrow. updateView relies on
 * createView having filled the lateinit fields.
 */
package app.weather2

import core.Log
import graphics.sprite.TextField
import graphics.sprite.TextLabelFactory
import layout.HorizontalLayout
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Stage
import rs.lib.mp.ui.FlowContainer
import landscape2.LandscapeStage
import app.ui.skin.ArrowSkin
import i18n.Localizer
import yo.lib.mp.model.weather.WeatherUtil

class PressureItem: WeatherItem() {

    private var initialized = false
    private lateinit var container: FlowContainer
    private lateinit var txt: TextField
    private lateinit var arrow: ArrowSkin

    /**
     * Set by updateView and read by applyColors; each update first resets it to the inspector's
     * text color.
     */
    private var textColor = 0xffffff
    private var arrowAlpha: Float = 1.0f


    override fun createView() {
        if (initialized) return
        initialized = true
        val scale = Stage.current().uiManager.dpiScale
        val rrBuilder = HorizontalLayout().apply {
            setGap(7.5f * scale)
        }

        container = FlowContainer(rrBuilder)

        txt = TextLabelFactory.create(inspector.smallFontStyle).apply {
            alignment = 0
            width = 200 * scale
        }
        container.addChild(txt)

        arrow = ArrowSkin(LandscapeStage
            .getInstance()
            .uiAtlas
            .createSprite("arrow1")
            .apply {
                filterMode = 2
            }
        ).apply {
            // Starting angle; updateView replaces it whenever a trend is available.
            setAngle(0.5235988f)
        }

        container.addChild(arrow)
    }

    override fun applyStyle() {
        applyColors()
    }

    override fun updateView() {
        val errorTexts = LandscapeStage.getInstance().weatherErrors
        val weather = inspector.momentModel.weather
        val pressure = weather.pressure
        val text = Localizer.translate("Pressure")
        var have = weather.have
        var arrowVisible = have
        var textValue = ""
        this.textColor = inspector.textColor
        this.arrowAlpha = inspector.textAlpha

        var error: String? = null
        if (have) {
            error = pressure.error
            if (error != null) {
                // A silent error hides the whole item; any other error shows a formatted message
                // with no arrow.
                if (errorTexts.isSilent(error)) {
                    have = false
                } else {
                    textValue = errorTexts.formatMessage(text, error)
                }
                arrowVisible = false
            }
        }
        container.isVisible = have
        // When the item is hidden, the text, arrow and colors are left as they were.
        if (!have) return

        if (error == null) {
            textValue = text + " " + WeatherUtil.formatPressureValue(weather)
            arrowAlpha = 1.0f
            val trend = WeatherUtil.selectTrend(weather)
            if (!trend.isNaN()) {
                val color = getTrendColor(trend)
                // getTrendColor returns -1 when there is no warning color. A warning color also
                // dims the arrow to 0.7 of the text alpha.
                if (color != -1) {
                    textColor = color
                    arrowAlpha = 0.7f
                }
                arrow.setAngle(trendToArrowAngle(trend))
            } else {
                arrowVisible = false
            }
        }
        this.txt.setText(textValue)
        container.validate()
        arrow.isVisible = arrowVisible
        applyColors()
    }

    override fun disposeView() {
    }

    override val view: DisplayObject get() {
        return container
    }

    private fun getTrendColor(trend: Float): Int {
        val trendMagnitude = Math.abs(trend)
        val warningTrendValue = 2.0f / 3.0f
        // Only trends steeper than 2/3 in either direction get the warning color.
        val color = if (trendMagnitude > warningTrendValue) 0xfc5052 else -1
        return color
    }

    private fun applyColors() {
        val txt = txt
        txt.multColor = textColor
        txt.alpha = inspector.textAlpha
        val arrow = arrow
        arrow.getImage().setColor(textColor)
        // For example, an arrowAlpha of 0.7 with a text alpha of 0.8 gives 0.56.
        arrow.getImage().alpha = arrowAlpha * inspector.textAlpha
    }

    companion object {
        /**
         * Maps a trend to an angle. A magnitude above 2/3 gives 70, above 0.2333 gives 25, and
         * anything smaller gives 0; the value is negated for a rising trend and offset by -90. For
         * example, trend 1.0 gives -160, -0.5 gives -65, and 0.1 gives -90. NaN is logged and
         * returned as NaN.
         */
        fun trendToArrowAngle(trend: Float): Float {
            if (trend.isNaN()) {
                Log.error("PressureArrow, trend is Float.NaN, trend=$trend")
                return Float.NaN
            }
            val trendMagnitude = Math.abs(trend)
            val notSignificantValue = 0.0f
            val trendValue =
                when {
                    trendMagnitude > 2.0f / 3.0f -> {
                        70.0F
                    }
                    trendMagnitude > 0.23333333f -> {
                        25.0F
                    }
                    else -> notSignificantValue
                }

            val direction = if (trend > 0) -1 else 1
            return direction * trendValue - 90
        }
    }

}
