/*
 * Keeps an ordered list of MenuAction entries with lookups by id; equality compares the entries
 * pairwise in order.
 */
package app.landscape.ui

class ActionMenu() {
  private val items = mutableListOf<MenuAction>()

  /**
   * Returns the backing list itself, so callers see later add and remove calls.
   */
  val actions: List<MenuAction>
    get() = items

  fun add(action: MenuAction) {
    items += action
  }

  fun hasActions(): Boolean {
    return items.isNotEmpty()
  }

  fun containsActionId(id: Int): Boolean {
    return items.any { it.id == id }
  }

  fun removeActionById(id: Int) {
    // Removes every entry with that id, duplicates included.
    items.removeAll { matchesId(id, it) }
  }

  private fun matchesId(id: Int, action: MenuAction) = action.id == id

  override fun equals(other: Any?): Boolean {
    if (other == null) return false
    if (other !is ActionMenu) return false
    if (hashCode() != other.hashCode()) return false
    if (items.size != other.actions.size) return false
    for (i in items.indices) {
      if (items[i] != other.actions[i]) return false
    }
    return true
  }

  override fun hashCode(): Int {
    return items.hashCode()
  }

  override fun toString(): String {
    return "menu flags=${items.joinToString(separator = ",")}"
  }

  /**
   * Needs a matching entry that is also enabled.
   */
  fun isVisible(id: Int): Boolean = items.any { it.id == id && it.isEnabled }
}
