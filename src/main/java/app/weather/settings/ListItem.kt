/*
 * A list entry holding its item type, a changeable description and selection flag, and a private
 * tag set only by the secondary constructor.
 */
package app.weather.settings

open class ListItem(
    val type: ItemType
) {
    private var tag: String = ""
    var description: CharSequence? = null
    var isSelected = false

    constructor(
        type: ItemType,
        tag: String = "",
        description: String? = null
    ) : this(type) {
        this.tag = tag
        this.description = description
    }
}
