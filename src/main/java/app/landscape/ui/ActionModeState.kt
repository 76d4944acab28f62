/*
 * Pairs a started flag with an ActionMenu whose actions are built from ids and titled through the
 * localized lookup in the companion.
 */
package app.landscape.ui

import i18n.Localizer.localize

class ActionModeState(var isStarted: Boolean) {
  var actions = ActionMenu()

  /**
   * Throws Error rather than an Exception when the id is absent, so a catch (e: Exception) block
   * does not stop it.
   */
  fun findAction(id: Int): MenuAction {
    val action = actions.actions.find { it.id == id }
    if (action == null) throw Error("Action id=$id not found")
    return action
  }

  /**
   * Appends without checking for an existing id; new actions start disabled unless told otherwise.
   */
  fun addAction(id: Int, isEnabled: Boolean = false): MenuAction {
    val action = MenuAction(id, getActionTitle(id), isEnabled)
    actions.add(action)
    return action
  }

  override fun equals(other: Any?): Boolean {
    if (other == null) return false
    if (other !is ActionModeState) return false
    if (hashCode() != other.hashCode()) return false
    if (isStarted != other.isStarted) return false
    return (actions == other.actions)
  }

  override fun hashCode(): Int {
    // Leaves out isStarted, which equals still checks, so equal states always share a hash.
    return actions.hashCode()
  }

  override fun toString(): String {
    return "ActionModeState: started=$isStarted, $actions"
  }

  companion object {
    fun getActionTitle(id: Int): String {
      // Ids not listed return the fixed text "Unknown", which is not localized.
      return when (id) {
        16 -> localize("Share")
        1 -> localize("Properties")
        2 -> localize("Surprises")
        268435456 -> localize("Erase the sky")
        16777216 -> localize("Sky edge")
        65536 -> localize("Pan and Crop")
        1048576 -> localize("Horizon Level")
        256 -> localize("Comments")
        4096 -> localize("Delete")
        else -> "Unknown"
      }
    }
  }
}
