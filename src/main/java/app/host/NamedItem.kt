/*
 * Pairs a display name, returned by toString for list adapters, with an item id.
 */
package app.host

class NamedItem(private val name: String, var itemId: String) {
    override fun toString(): String {
        return name
    }
}
