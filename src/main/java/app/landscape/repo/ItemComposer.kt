package app.landscape.repo

import app.landscape.ui.CategoryViewItem

/**
 * A source of landscape categories: adds its categories to the organizer's list.
 */
interface ItemComposer {
    fun composeItemList(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem>
}
