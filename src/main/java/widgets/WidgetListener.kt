package widgets

/**
 * Told which placed widget the user picked in the widget selector.
 */
interface WidgetListener {
    fun onWidgetSelected(id: Int)

    fun onWidgetChanged(oldId: Int, newId: Int)
}
