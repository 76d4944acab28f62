package animator

/**
 * Tweens one coordinate of an object.
 */
class CoordinateAnimator<T>(ob: T, property: Property<T, Float>) : PropertyAnimator<T, Float>(ob, property) {
    companion object {
        fun <T> create(ob: T, property: Property<T, Float>): CoordinateAnimator<T> = CoordinateAnimator(ob, property)
    }
}
