package dialog

/**
 * A dialog button: its label and what a press does.
 */
class HintButton(val label: String, val action: () -> Unit)
