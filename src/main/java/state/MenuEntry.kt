package state

/**
 * An entry of a popup menu: the id its click is told by, and its title.
 */
class MenuEntry(val id: Int, val title: String)
