package organizer

/**
 * A short message the card shows; [isLong] keeps it on screen longer.
 */
data class ToastMessage(val text: String, val isLong: Boolean)
