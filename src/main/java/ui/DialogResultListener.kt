package ui

/**
 * Receives the outcome of a dialog: the chosen value, or the value it was cancelled with.
 */
interface DialogResultListener {
    fun onDialogResult(first: Int, second: Int)

    fun onDialogCancelled(value: Int)
}
