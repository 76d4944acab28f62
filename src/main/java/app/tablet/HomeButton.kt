/*
 * Shows a "Set as Home" button that is visible only while the view's current location is not home.
 * It subscribes to that location's changes when added to the stage and unsubscribes when removed.
 */
package app.tablet

import app.ui.button.PressButton
import app.ui.scheme.LandscapeGlView
import i18n.Localizer
import rs.lib.mp.event.Event
import yo.lib.mp.model.location.Location

class HomeButton(private val view: LandscapeGlView) : PressButton() {
    init {
        isInteractive = true
        labelAlign = 1
        name = "tv-button"
        invalidate()
        setText(Localizer.get("Set as Home"))
    }

    private fun onLocationChange(e: Event) {
        updateVisibility()
    }

    private fun updateVisibility() {
        isVisible = !getLocation().isHome
    }

    fun getLocation(): Location = view.locationHolder.location

    override fun doStageAdded() {
        super.doStageAdded()
        // Visibility is refreshed on entry because the location may have changed while the button
        // was off the stage.
        updateVisibility()
        getLocation().onChange.add(::onLocationChange)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        getLocation().onChange.remove(::onLocationChange)
    }
}
