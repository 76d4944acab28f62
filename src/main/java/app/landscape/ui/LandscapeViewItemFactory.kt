/*
 * Builds placeholder items: only isStub is set, and every other field stays at its default.
 */
package app.landscape.ui

abstract class LandscapeViewItemFactory {
  companion object {
    fun createStub(category: String, id: String): LandscapeViewItem {
      val item = LandscapeViewItem(category, id)
      item.isStub = true
      return item
    }
  }
}
