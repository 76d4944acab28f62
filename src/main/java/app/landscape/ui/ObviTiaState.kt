/*
 * Tracks a category's expanded and loaded flags plus an index starting at -1.
 */
package app.landscape.ui

class ObviTiaState(var categoryId: String) {
  var isExpanded: Boolean = false
  var isLoaded: Boolean = false
  var index: Int = -1

  override fun toString(): String {
    return "ObviTiaState: $categoryId"
  }
}
