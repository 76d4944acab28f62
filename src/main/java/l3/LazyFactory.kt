package l3

object LazyFactory {
    /**
     * A value made by its initializer on first use
     */
    class Value<T>(initializer: () -> T) {
        private val lazy = lazy(initializer)

        fun getValue(): T = lazy.value
    }

    @JvmStatic
    fun <T> create(initializer: () -> T): Value<T> = Value(initializer)
}
