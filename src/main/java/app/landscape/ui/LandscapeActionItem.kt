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

  companion object {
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
