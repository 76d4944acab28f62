package street

/**
 * A lift on a crossing, [offset] px above the street, going up when ascending.
 */
class Lift {
    var offset = 0f
    var isAscending = false
        private set

    fun setAscending(value: Boolean) {
        isAscending = value
    }
}
