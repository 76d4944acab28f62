package animator

/**
 * A named value of an object, read and written by an animator.
 */
abstract class Property<T, V>(val name: String) {
    abstract fun get(ob: T): V
    abstract fun set(ob: T, value: V)
}
