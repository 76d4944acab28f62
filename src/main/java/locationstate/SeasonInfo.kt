package locationstate

/**
 * The season the location shows and whether the user chose it.
 */
class SeasonInfo(val seasonName: String, val isOverride: Boolean)
