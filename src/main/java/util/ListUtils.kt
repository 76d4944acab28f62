package util

/**
 * Searches of lists with a test that reads the item under test from its [Check.item] or
 * [Matcher.item] field
 */
object ListUtils {
    abstract class Check {
        @JvmField
        var item: Any? = null

        abstract fun check(): Boolean
    }

    abstract class Matcher {
        @JvmField
        var item: Any? = null

        protected abstract fun matches(): Boolean

        internal fun indexIn(list: List<*>): Int {
            for (i in list.indices) {
                item = list[i]
                if (matches()) return i
            }
            return -1
        }
    }

    /**
     * The first item that passes [check], null when none does
     */
    @JvmStatic
    fun find(list: List<*>, check: Check): Any? {
        for (item in list) {
            check.item = item
            if (check.check()) return item
        }
        return null
    }

    /**
     * The index of the first item that [matcher] matches, -1 when none does
     */
    @JvmStatic
    fun indexOf(list: List<*>, matcher: Matcher): Int = matcher.indexIn(list)
}
