package events

/**
 * A message for the screen to show as a toast, for about [duration] milliseconds.
 */
class ToastEvent(val text: String, val duration: Int)
