package app.ui

/**
 * An item of a list shown to the user, named by its title; focusable marks the item that takes
 * the focus first.
 */
abstract class FlagsBase {
    var focusable: Boolean = false

    abstract fun getTitle(): String?
}
