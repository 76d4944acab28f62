package app.state

/**
 * A change of one list row: redrawn in place or removed.
 */
class ItemStateResult(val position: Int, val item: Any?, val changed: Boolean, val removed: Boolean) {
    companion object {
        fun updated(position: Int, item: Any?): ItemStateResult = ItemStateResult(position, item, true, false)

        fun removed(position: Int, item: Any?): ItemStateResult = ItemStateResult(position, item, false, true)
    }
}
