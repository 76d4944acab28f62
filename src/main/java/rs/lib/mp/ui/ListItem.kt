package rs.lib.mp.ui

/**
 * A two-line list row: its title and the summary under it, told apart by [id].
 */
class ListItem(val id: String, val summary: String) {
    var title: CharSequence? = null
}
