package landscapes

/**
 * What a restore found in the picked folder: landscapes the user made, and landscapes imported.
 */
class RestoreResult(private val authorLandscapes: Boolean, private val recentLandscapes: Boolean) {
    fun hasAuthorLandscapes(): Boolean = authorLandscapes

    fun hasRecentLandscapes(): Boolean = recentLandscapes
}
