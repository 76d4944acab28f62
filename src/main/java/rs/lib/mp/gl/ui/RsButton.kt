package rs.lib.mp.gl.ui

/**
 * Lets code use the name RsButton for PressButton from app.ui.button.
 */
typealias RsButton = app.ui.button.PressButton
