/*
 * Shows the UV index of the inspector's current weather as a translated label; update hides the
 * view when there is no weather or the index is not provided.
 */
package app.inspector

import graphics.sprite.TextField
import i18n.Localizer

class UvIndexItem : ColorizedView() {
    private val label: Lazy<TextField> = lazy { createLabel() }

    private fun createLabel(): TextField {
        return inspector.createTextField("[uvIndex]")
    }

    /**
     * Visibility is set before super.update, so anything the parent update reads from
     * getTextureName already sees the new state.
     */
    override fun update() {
        val weather = inspector.momentModel.weather
        val visible = weather.have && weather.ultraVioletIndex.isProvided()
        view.setVisible(visible)
        super.update()
    }

    override fun getTextureName(): String {
            if (!view.isVisible()) return "?"
            val weather = inspector.momentModel.weather
            val uv = weather.ultraVioletIndex
            val value = uv.value
            // For example, an index value of 5 gives the translated "UV index" text followed by "
            // 5".
            return Localizer.translate("UV index") + " " + value
        }

    override fun getView(): TextField = label.value
}
