package collections

/**
 * List and set helpers for Java and Kotlin callers alike
 */
object CollectionUtils {
    @JvmStatic
    fun <T> indexOf(list: List<T>, item: T): Int = list.indexOf(item)

    @JvmStatic
    fun <T> emptyList(): List<T> = kotlin.collections.emptyList()

    @JvmStatic
    fun <T> singletonList(item: T): List<T> = kotlin.collections.listOf(item)

    @JvmStatic
    fun <T> listOf(items: Array<out T>): List<T> = items.toList()

    @JvmStatic
    fun <T> of(vararg items: T): List<T> = items.toList()

    /**
     * The items without the occurrences of [item]
     */
    @JvmStatic
    fun <T> minus(items: Iterable<T>, item: T): List<T> = items.filter { it != item }

    @JvmStatic
    fun <T> toMutableSet(items: Iterable<T>): MutableSet<T> = items.toMutableSet()
}
