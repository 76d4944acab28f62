package app.ui.button

/**
 * A skin that shows whether its control is held down.
 */
interface IPressable {
    fun setPressed(value: Boolean)
}
