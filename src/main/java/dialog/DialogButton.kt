package dialog

/**
 * A button of a [ui.NativeDialog], by its text.
 */
class DialogButton(val text: String)
