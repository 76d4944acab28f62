package app.ui.button

/**
 * A press button whose face is its text label.
 */
open class TextButton : PressButton()
