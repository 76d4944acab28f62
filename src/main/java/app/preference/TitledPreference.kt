package app.preference

/**
 * Preference model that has title
 */
open class TitledPreference(id: String, val title: String): Preference2(id) {
    /**
     * Optional description
     */
    var summary: String? = null

    /**
     * Can the value of this instance be edited
     */
    var isEditable: Boolean = true

    /**
     * Extends the parent description so logs also show title and summary, which may be null.
     */
    override fun toString(): String {
        return super.toString() + ", title=" + title + ", summary=" + summary
    }
}
