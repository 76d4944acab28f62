package organizer

/**
 * How the card shows one of its buttons.
 */
data class ButtonState(val isVisible: Boolean, val text: String)
