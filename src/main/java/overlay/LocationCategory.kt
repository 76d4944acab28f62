package overlay

/**
 * The radar coverage a location falls in.
 */
enum class LocationCategory {
    UNITED_STATES,
    EUROPE,
    WORLD,
}
