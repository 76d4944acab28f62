package landscape3

/**
 * A nest put [current] in place of [previous].
 */
class LandscapeChange {
    var previous: Landscape? = null
    var current: Landscape? = null
}
