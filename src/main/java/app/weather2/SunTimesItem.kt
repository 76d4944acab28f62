/*
 * Shows sunrise and sunset times as two icon-and-text rows placed side by side in a horizontal
 * container. createView builds the rows only once, guarded by a flag, so a later attach reuses the
 * same container. updateView reads the rise and set times from the moment model's day, formats
 * them into the labels and then reapplies the inspector's text colour and alpha. applyStyle only
 * reapplies colours. The label fields are lateinit, so createView must run before updateView or
 * applyStyle.
 */
package app.weather2

import app.time.CurrentTimeFormat
import app.time.formatTimeOptions
import graphics.sprite.TextLabelFactory
import layout.HorizontalLayout
import landscape2.LandscapeStage
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Stage
import rs.lib.mp.ui.FlowContainer
import rs.lib.mp.ui.LabelledRow
import i18n.Localizer

class SunTimesItem() : WeatherItem() {
    private var initialized = false
    private lateinit var container: FlowContainer
    private lateinit var sunriseLabel: LabelledRow
    private lateinit var sunsetLabel: LabelledRow

    override val view: DisplayObject
        get() = container

    override fun createView() {
        // disposeView keeps the built rows, so after detach and a new attach this guard skips
        // rebuilding them.
        if (initialized) return
        initialized = true

        val scale = Stage.current().hitTester.scale
        container = FlowContainer(HorizontalLayout().apply {
            setGap(10 * scale)
        })
        val gap = 4 * scale
        // At scale 2, each time field is 150 wide, the icon-to-text gap is 8 and the rows sit 20
        // apart.
        val w = 75 * scale
        run {
            val labelField = TextLabelFactory.createDefaultTextField(inspector.smallFontStyle).apply {
                alignment = 0
                width = w
            }
            val icon = LandscapeStage.getInstance().uiAtlas.createSprite("sunrise")
            sunriseLabel = LabelledRow(icon, labelField)
            container.addChild(sunriseLabel)
            sunriseLabel.setGap(gap)
            (sunriseLabel.layout as HorizontalLayout).setVerticalAlign(2)
        }
        run {
            val labelField = TextLabelFactory.createDefaultTextField(inspector.smallFontStyle).apply {
                alignment = 0
                width = w
            }
            val icon = LandscapeStage.getInstance().uiAtlas.createSprite("sunset")
            sunsetLabel = LabelledRow(icon, labelField)
            container.addChild(sunsetLabel)
            sunsetLabel.setGap(gap)
            (sunsetLabel.layout as HorizontalLayout).setVerticalAlign(2)
        }
    }

    private fun applyColors() {
        val value = inspector.textColor
        val alpha = inspector.textAlpha
        sunriseLabel.setColorLight(value)
        sunriseLabel.alpha = alpha
        sunsetLabel.setColorLight(value)
        sunsetLabel.alpha = alpha
    }

    override fun applyStyle() {
        applyColors()
    }

    override fun disposeView() {
    }

    override fun updateView() {
        run {
            val timeValue = inspector.momentModel.day.sunRiseSetTime.riseTime
            // A zero time is treated as missing and shows the localized "Absent" in lower case.
            val timeString = if (timeValue != 0L) CurrentTimeFormat.format.formatTimeOptions(timeValue,false, true) else (Localizer.localize("Absent").lowercase())
            sunriseLabel.getLabel().setText(timeString)
        }
        run {
            val timeValue = inspector.momentModel.day.sunRiseSetTime.setTime
            val timeString = if (timeValue != 0L) CurrentTimeFormat.format.formatTimeOptions(timeValue,false, true) else (Localizer.localize("Absent").lowercase())
            sunsetLabel.getLabel().setText(timeString)
        }
        // The container is marked for re-layout because the label texts may have changed width.
        container.invalidate()
        applyColors()
    }

}
