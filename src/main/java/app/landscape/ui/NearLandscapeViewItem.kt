/*
 * Fixes the category to "near" and makes items lockable with hidden titles.
 */
package app.landscape.ui

class NearLandscapeViewItem(id: String) : LandscapeViewItem("near", id) {
  var isHighlighted: Boolean = false
  var isPinned: Boolean = false

  init {
    showTitle = false
    isLockable = true
  }
}
