/*
 * Holds the selected landscape item, possibly none, and the action-mode state; equality covers
 * both, while the hash uses only the item.
 */
package app.landscape.ui

class CurrentLandscapeSectionState {
  var currentItem: LandscapeViewItem? = null
  var actionModeState: ActionModeState = ActionModeState(false)

  override fun equals(other: Any?): Boolean {
    if (other == null) return false
    if (other !is CurrentLandscapeSectionState) return false
    if (hashCode() != other.hashCode()) return false

    // Fails when just one side has an item; when both are null the item check passes.
    if ((currentItem == null) != (other.currentItem == null)) return false
    val currentItem = currentItem
    if (currentItem != null && currentItem != other.currentItem) return false

    if (actionModeState != other.actionModeState) return false

    return true
  }

  override fun hashCode(): Int {
    // Uses 1 when there is no item.
    return (currentItem?.hashCode() ?: 1)
  }

  override fun toString(): String {
    return "CurrentLandscapeSectionState: item=$currentItem, actions=$actionModeState"
  }
}
