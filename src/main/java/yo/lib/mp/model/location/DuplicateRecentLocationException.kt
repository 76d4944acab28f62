package yo.lib.mp.model.location

/**
 * A location was about to be listed twice among the recent locations.
 */
class DuplicateRecentLocationException(message: String) : IllegalStateException(message)
