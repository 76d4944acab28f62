package app.weather2

import graphics.sprite.FontStyle
import rs.lib.mp.event.Signal
import yo.lib.mp.model.location.moment.MomentModel

/**
 * What weather items read from the panel that shows them: the moment, fonts, text colour and
 * whether clicks are handled.
 */
class Orientation(val momentModel: MomentModel) {
    var isInteractive = false
    lateinit var buttonFontStyle: FontStyle
    lateinit var smallFontStyle: FontStyle
    lateinit var temperatureFontStyle: FontStyle
    var textColor = 0xffffff
    var textAlpha = 1f

    /** Dispatched when an item's content changed, so the panel lays its items out again. */
    val onRefresh = Signal()

    fun refresh() {
        onRefresh.dispatch()
    }
}
