package street

/**
 * Where a plan starts: a walker's street, x and depth.
 */
class PathQuery {
    lateinit var street: Street
    var x = 0f
    var depth = 0f
}
