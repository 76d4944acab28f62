/*
 * A header list row that stores its title as the description, with an empty subtitle and a check
 * flag.
 */
package app.weather.settings

class HeaderItem(title: String, tag: String) : ListItem(ItemType.TYPE_HEADER, tag) {
    var checked = false
    var subtitle: String

    init {
        description = title
        subtitle = ""
    }
}
