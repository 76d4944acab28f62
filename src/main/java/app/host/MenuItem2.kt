package app.host

/**
 * type is 0 for an ordinary entry, 1 for a separator and 3 for highlighted buy or ad entries.
 */
class MenuItem2(
    val id: String,
    var type: Int,
    var icon: String?,
    var title: String?
) {

    /**
     * Items made with this constructor are ordinary entries of type 0.
     */
    constructor(id: String, icon: String?, title: String?) : this(id, 0, icon, title)

    companion object {
        fun createSeparator(): MenuItem2 {
            // A separator has an empty id, so handlers keyed by id never match it.
            return MenuItem2("", null, "separator").apply {
                // separator item type
                type = 1
            }
        }
    }

    var highlighted: Boolean = false

    var emoji: String? = null
    var summary: String? = null

    /**
     * -1 means no validity bound is set.
     */
    var validFrom: Long = -1L
    var validUntil: Long = -1L

    var discounted: Boolean = false

    var payload: String? = null

    /**
     * Only the id is printed. Title and state are left out.
     */
    override fun toString(): String {
        return "item id=$id"
    }
}
