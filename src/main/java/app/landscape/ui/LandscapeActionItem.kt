package app.landscape.ui

import ui.ActionItemBase

class LandscapeActionItem(
  id: Int,
  item: LandscapeViewItem,
  checked: Boolean,
  selected: Boolean
) : ActionItemBase<LandscapeViewItem>(id, item, checked, selected) {
  /**
   * Reads the wrapped item's category on each access, so it follows any later change to that item.
   */
  val category get() = item.category

  /**
   * What happened to the item: [CHANGED], [REMOVED] or [UPDATED].
   */
  var change = CHANGED

  /**
   * The item's position in its list; the id of a change carries it.
   */
  val index get() = id

  val isUpdate get() = change == UPDATED

  /**
   * The item's cell shows it anew: its marks changed or it was reloaded.
   */
  val isUpdated get() = change != REMOVED

  val isRemoved get() = change == REMOVED

  companion object {
    const val CHANGED = 0
    const val REMOVED = 1
    const val UPDATED = 2

    /**
     * The item at [index] changed its marks, such as being selected.
     */
    fun changed(index: Int, item: LandscapeViewItem): LandscapeActionItem = create(index, item, CHANGED)

    fun removed(index: Int, item: LandscapeViewItem): LandscapeActionItem = create(index, item, REMOVED)

    /**
     * The item at [index] was replaced by [item], reloaded.
     */
    fun updated(index: Int, item: LandscapeViewItem): LandscapeActionItem = create(index, item, UPDATED)

    private fun create(index: Int, item: LandscapeViewItem, change: Int): LandscapeActionItem {
      val k = LandscapeActionItem(index, item, false, item.isSelected)
      k.change = change
      return k
    }

    fun createSelected(id: Int, item: LandscapeViewItem): LandscapeActionItem {
      // The constructor already marks the item selected, and the flag is set again here.
      val k = LandscapeActionItem(id, item, false, true)
      k.selected = true
      return k
    }

    fun createChecked(id: Int, item: LandscapeViewItem): LandscapeActionItem {
      // The constructor already marks the item checked, and the flag is set again here.
      val k = LandscapeActionItem(id, item, true, false)
      k.checked = true
      return k
    }
  }
}
