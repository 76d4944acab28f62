package actionmode

/**
 * Hears the selection mode's bar: [onPageChanged] gets the position of the action chosen,
 * [onPause] runs when the bar closes.
 */
interface ActionModeListener {
    fun onPause()

    fun onPageChanged(index: Int)
}
