package app.host

/**
 * type is 0 for an ordinary entry, 1 for a separator and 3 for highlighted buy or ad entries.
 */
class MenuItem2(
    @JvmField val id: String,
    @JvmField var type: Int,
    @JvmField var icon: String?,
    @JvmField var title: String?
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

    @JvmField
    var emoji: String? = null
    @JvmField
    var summary: String? = null

    @JvmField
    var bold = false

    /**
     * True when the icon keeps its own colours instead of the accent tint.
     */
    @JvmField
    var tinted = false

    /**
     * -1 keeps the row's default colour.
     */
    var backgroundColor = -1L
    var textColor = -1L

    /**
     * What the menu does on a click: the item's id, unless set otherwise, such as for a promoted app.
     */
    var action: String? = id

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
