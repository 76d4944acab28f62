package app.melvadex

/**
 * Tells whether a landscape of the given name is already saved where the checker looks.
 */
interface LandscapeNameChecker {
    fun isNameTaken(landscapeName: String): Boolean
}
