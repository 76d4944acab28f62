package organizer

/**
 * What the landscape organizer was opened with: the landscape selected at the time, and whether
 * it is restricted, so that its lists offer no adding, restoring or links.
 */
class LandscapeParams {
    var selectedLandscapeId: String? = null
    var restricted = false
}
