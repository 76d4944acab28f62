package landscape3

/**
 * The layer of a landscape view that holds the landscape picture; the view scales and pans it and
 * reads the horizon line from it.
 */
class HorizonPart : LandscapePart("horizon")
