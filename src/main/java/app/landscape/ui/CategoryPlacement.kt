/*
 * Holds a category id and x position with mutable flags; placements start vertical, unselected and
 * not middle.
 */
package app.landscape.ui

class CategoryPlacement(
  var categoryId: String,
  var positionX: Int
) {
  var isMiddle: Boolean = false
  var isSelected: Boolean = false
  var isVertical: Boolean = true

  override fun toString(): String = "cat=$categoryId, x=$positionX, vertical=$isVertical, middle=$isMiddle"
}
