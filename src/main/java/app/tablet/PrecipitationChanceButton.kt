/*
 * Shows the current moment's precipitation chance as a label button and a percentage button laid
 * out side by side in a padded, initially hidden container. The constructor builds both buttons
 * with one font style, then subscribes to the moment model's onChange. Each change, and each
 * refresh call, runs updateVisibility, which shows or hides the container, invalidates the screen
 * only on a real visibility change and, while shown, sets the localized label and the percentage.
 * dispose removes that one subscription.
 */
package app.tablet

import build.BuildFlags
import layout.HorizontalLayout
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.ui.FlowContainer
import rs.lib.mp.ui.UiComponent
import app.ui.button.PressButton
import core.DebugFlags
import i18n.Localizer
import app.mathutil.NumberUtils

class PrecipitationChanceButton(private val screen: LandscapeHud) {
    private val precipitationListener: ObjectEventListener<Event> = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            this@PrecipitationChanceButton.onPrecipitationChanged()
        }
    }

    val container: UiComponent

    private val labelButton: PressButton
    private val valueButton: PressButton

    init {
        val landscapeStage = this.screen.requireStage()
        val dpr = landscapeStage.getUiManager()
        // The scale is truncated before use, so a scale of 2.75 gives 2 and a padding of 8.0 on
        // each side.
        val density = dpr.scale.toInt()
        val typography = dpr.requireRootControl()
        val skin = HorizontalLayout()
        val flow = FlowContainer(skin)
        labelButton = PressButton().apply {
            setName("RsButtonTransparent")
        }
        // The label is made non-interactive; the value button keeps whatever interactivity
        // PressButton gives it.
        labelButton.isInteractive = false
        labelButton.initialize()
        labelButton.minWidth = 0.0f
        // Both buttons share this style, large on large screens and medium otherwise.
        val textStyle =
            if (BuildFlags.isLargeScreen()) {
                typography.largeFontStyle
            } else {
                typography.mediumFontStyle
            }
        labelButton.fontStyle = textStyle
        flow.addChild(labelButton)
        valueButton = PressButton().apply {
            setName("RsButtonTransparent")
        }
        valueButton.initialize()
        valueButton.minWidth = 0.0f
        valueButton.minHeight = 0.0f
        valueButton.fontStyle = textStyle
        flow.addChild(valueButton)
        container = UiComponent(flow).apply {
            setName("precipitationChance")
            isInteractive = false
            setFocusable(false)
            setVisible(false)
            setHorizontalPadding(density * 4.0f)
            setVerticalPadding(density * 4.0f)
        }
        this.screen.view.locationHolder.momentModel.onChange.add(precipitationListener)
        // Starting hidden means the first updateVisibility call that finds the data shown counts
        // as a change and invalidates the screen.
        container.setVisible(false)
        this.updateVisibility()
    }

    private fun onPrecipitationChanged() {
        this.updateVisibility()
    }

    private fun updateVisibility() {
        val view = this.screen.view
        val precipitation =
                view
                        .locationHolder
                        .momentModel
                        .weather
                        .sky
                        .precipitation
        // NaN stands for no data, so a precipitation with have false always keeps the container
        // hidden.
        var value = Float.NaN
        if (precipitation.have) {
            value = precipitation.probability
        }
        // Every condition must hold: a probability exists, neither debug hide flag is set, no live
        // transition is pending, and getTime() is 0.
        val isVisible =
                !value.isNaN() &&
                        !DebugFlags.hideHudDetails &&
                        !DebugFlags.hideHudInfo &&
                        !view.locationHolder.momentModel.momentController.isLiveTransitionPending() &&
                        this.screen.getTime() == 0
        // Invalidating only when visibility actually flips avoids a redraw on every moment change.
        if (this.container.isVisible() != isVisible) {
            this.container.setVisible(isVisible)
            this.screen.invalidate()
        }
        // While hidden the texts are not updated, so they refresh only once the container becomes
        // visible again.
        if (!isVisible) return
        val label =
                when (precipitation.mode) {
                    "rain" -> Localizer.translate("Rain chance")
                    "snow" -> Localizer.translate("Snow chance")
                    "snowAndRain" -> Localizer.translate("Rain chance")
                    else -> Localizer.translate("Precipitation chance")
                }
        this.labelButton.setText(label)
        // The probability is a fraction: 0.42 becomes 42.0, rounded to 42 and shown as "42%".
        val percentage =
                "${NumberUtils.roundFloatToInt(value * 100)}%"
        this.valueButton.setText(percentage)
    }

    /**
     * Only unsubscribes; the container's visibility and texts are left as they were.
     */
    fun dispose() {
        this.screen.view
                .locationHolder
                .momentModel
                .onChange
                .remove(precipitationListener)
    }

    fun refresh() {
        this.updateVisibility()
    }
}
