/*
 * Shows the visibility of the inspector's current weather, formatted by WeatherUtil, in a text
 * field created on first access.
 */
package app.inspector

import graphics.sprite.TextField
import yo.lib.mp.model.weather.WeatherUtil

class VisibilityItem : ColorizedView() {
    private val label: Lazy<TextField> = lazy { createLabel() }

    private fun createLabel(): TextField {
        return inspector.createTextField("[visibility]")
    }

    override fun getTextureName(): String = WeatherUtil.formatVisibility(inspector.momentModel.weather)

    override fun getView(): TextField = label.value
}
