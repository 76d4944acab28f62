package landscape.element

import landscape3.LandscapePart
import landscapecontext.FrameDelta

/**
 * A landscape part whose art is a book of seasons: it shows the art of one season ([seasonId])
 * and is told when the landscape's season changes ([onSeasonChanged]). Subclasses load a season's
 * art from where [resolveBasePath] points (the landscape's own files when null).
 *
 * @param name -- part name
 */
abstract class SeasonBookBase(name: String) : LandscapePart(name) {
    /**
     * The season whose art is shown; null before any is loaded.
     */
    var seasonId: String? = null

    /**
     * The size of one screen pixel in the landscape's units.
     */
    protected val pixelScale: Float
        get() = context.scaleFactor()

    /**
     * The season to show: the landscape's season.
     */
    protected open fun resolveSeasonId(): String = context.seasonModel.seasonId

    /**
     * The folder of the seasons' art; null for the landscape's own files.
     */
    protected open fun resolveBasePath(): String? = null

    protected open fun onSeasonChanged() {}

    override fun onUpdate(delta: FrameDelta) {
        if (delta.all || delta.season) onSeasonChanged()
    }
}
