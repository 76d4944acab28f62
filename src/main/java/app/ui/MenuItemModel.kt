/*
 * Pairs a menu entry id with the title shown for it.
 */
package app.ui

class MenuItemModel(
    private val id: Int,
    private val name: String) {

    fun getId(): Int = id

    fun getTitle(): String = name
}
