package app.tablet

import app.ui.scheme.LandscapeGlView

/**
 * The phone's location name beside the time indicator, where the header is hidden.
 */
class PopupController(view: LandscapeGlView) : CharacterBase(view.win)
