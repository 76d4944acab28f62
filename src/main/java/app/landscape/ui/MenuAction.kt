/*
 * Adds a mutable enabled flag to MenuItemBase; toString shows the title only.
 */
package app.landscape.ui

import ui.MenuItemBase

class MenuAction(id: Int, title: String, var isEnabled: Boolean) :
  MenuItemBase(id, title) {
  override fun toString(): String = "t=${title}"
}
