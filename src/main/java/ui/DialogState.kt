package ui

/**
 * A question or message for the screen to show; the screen calls back the action for the
 * answer given.
 */
open class DialogState(var shown: Boolean = true) {
    var message: String? = null
    var onAccept: (() -> Unit)? = null
    var onDecline: (() -> Unit)? = null
    var onSkip: (() -> Unit)? = null
    var options: List<String>? = null
}
