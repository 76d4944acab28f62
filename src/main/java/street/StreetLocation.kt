package street

/**
 * A place on a street: its [x] and depth [z].
 */
open class StreetLocation {
    lateinit var street: Street
    var x = 0f
    var z = 0f
}
