package ui

/**
 * A list entry that wraps [item], with the checked and selected marks of a list in action mode.
 */
open class ActionItemBase<T>(val id: Int, val item: T, var checked: Boolean, var selected: Boolean)
