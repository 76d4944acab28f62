/*
 * Shows the sunset time as an icon and a label in a labelled row. The row is built lazily after
 * attach, using a gap scaled by the UI scale. Update writes the formatted time and reapplies the
 * inspector's text style, which is the only thing refresh does.
 */
package app.inspector

import i18n.DateFormatter
import landscape2.LandscapeStage
import layout.HorizontalLayout
import i18n.Localizer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.LabelledRow

class SunsetPanel : InspectorItem() {
    private val group: LabelledRow by lazy { createGroup(this) }

    private fun createGroup(p: SunsetPanel): LabelledRow {
        val stage = p.inspector.requireStage() as LandscapeStage
        val s = stage.uiManager.scale
        val gap = 4 * s
        val label = p.inspector.createTextField("[sunset]")
        val icon = LandscapeStage.getInstance().uiAtlas.createSprite("sunset")
        val group = LabelledRow(icon, label)
        group.setGap(gap)
        (group.layout as HorizontalLayout).setAlign(2)
        return group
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
        val time = inspector.momentModel.day.sunRiseSetTime.sunset
        // A time of 0 is taken to mean there is no sunset, the label then shows the lowercased
        // translation of "Absent", and a null from the formatter becomes empty text.
        val rawValue = if(time != 0L) DateFormatter.formatTime(Localizer.getLocale(), time, false, true, false) else Localizer.translate("Absent").lowercase()
        group.getLabel().text = rawValue ?: ""
        applyStyle()
    }
}
