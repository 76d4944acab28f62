package rs.lib.mp.ui

/**
 * One row of a single-choice list: the [id] it stands for, its texts, and whether it is checked.
 */
class RadioItem(val id: String, val title: String, val summary: CharSequence?) {
    var selected = false
}
