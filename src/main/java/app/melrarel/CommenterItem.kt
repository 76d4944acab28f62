/*
 * Mutable list-row holder for a commenter's name, id and selection flag.
 */
package app.melrarel

class CommenterItem {
    var name: String = ""
    var id: String = ""
    var selected: Boolean = false
}
