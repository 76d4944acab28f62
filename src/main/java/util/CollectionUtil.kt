package util

object CollectionUtil {
    abstract class Predicate {
        @JvmField
        var item: Any? = null

        abstract fun test(): Boolean
    }

    /**
     * The first item that passes [predicate], null when none does or there are no items
     */
    @JvmStatic
    fun find(items: Iterable<*>?, predicate: Predicate): Any? {
        if (items == null) return null
        for (item in items) {
            predicate.item = item
            if (predicate.test()) return item
        }
        return null
    }
}
