/*
 * Shows a single label reading the localized "UV index" followed by the weather's UV value, with
 * the inspector's colour and alpha applied on each update.
 */
package app.weather2

import graphics.sprite.TextField
import graphics.sprite.TextLabelFactory
import rs.lib.mp.pixi.DisplayObject
import i18n.Localizer

class UvIndexItem() : WeatherItem() {
    /**
     * The label is created lazily because its font style comes from the inspector, which attach
     * sets before view is first read.
     */
    private val uvLabelLazy = lazy(this::createUvLabel)

    override val view: DisplayObject
        get() = uvLabel

    private val uvLabel: TextField
        get() = uvLabelLazy.value

    private fun createUvLabel(): TextField {
        return TextLabelFactory.createDefaultTextField(inspector.smallFontStyle)
            .apply {
                alignment = 0
            }
    }

    override fun createView() {
    }

    private fun applyColors() {
        uvLabel.setMultColor(inspector.textColor)
        uvLabel.setAlpha(inspector.textAlpha)
    }

    override fun applyStyle() {
        applyColors()
    }

    override fun disposeView() {
    }

    override fun updateView() {
        val value = inspector.momentModel.weather
        // The label is hidden unless weather exists and the UV index is provided; when hidden, its
        // old text is left unchanged.
        val haveData = value.have && value.ultraVioletIndex.isProvided()
        uvLabel.setVisible(haveData)
        if (haveData) {
            val uvTitle = Localizer.localize("UV index")
            // A value of 5 gives the localized title followed by " 5".
            val uvText = "$uvTitle ${value.ultraVioletIndex.value}"
            uvLabel.setText(uvText)
        }
        applyColors()
    }

}
