package v5

/**
 * Reads and writes one property of an object, so an animator can drive it.
 */
interface PropertyWrapper<T> {
    var value: T
}
