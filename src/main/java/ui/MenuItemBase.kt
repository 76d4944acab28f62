package ui

/**
 * A menu entry: its id and title.
 */
open class MenuItemBase(val id: Int, val title: String)
