package landscape3

/**
 * What a nest's change dispatcher hands on when it puts another landscape in place.
 */
typealias LandscapeChangeEvent = LandscapeChange

typealias LandscapeChangedEvent = LandscapeChange
