/*
 * Widget around a plain RsButton. Once added, the button is made non-interactive and gets the root
 * control's medium font and a localized forecast label.
 */
package app.tablet

import i18n.Localizer
import rs.lib.mp.gl.ui.RsButton
import rs.lib.mp.ui.Widget

class WeatherForecastButton : Widget(instantiateButton()) {
    companion object {
        /**
         * Built in the companion so the button exists before Widget's constructor receives it.
         */
        private fun instantiateButton(): RsButton {
            return RsButton()
        }
    }

    override fun doAdded() {
        val fontStyle = requireStage().hitTester.requireRootControl().mediumFontStyle
        val button = getButton() as RsButton
        button.fontStyle = fontStyle
        button.setText(Localizer.translate("Weather forecast"))
        button.isInteractive = false
        button.validate()
    }
}
