package landscape3

import landscapecontext.LandscapeContext
import rs.lib.mp.task.Task3

/**
 * Loads one landscape for a context; [landscape] holds it once the load has built it.
 */
abstract class LandscapeTask(protected val context: LandscapeContext, var landscapeId: String) : Task3() {
    private var builtLandscape: Landscape? = null

    val landscape: Landscape
        get() = checkNotNull(builtLandscape) { "landscape not built yet, landscapeId=$landscapeId" }

    protected fun setLandscape(value: Landscape) {
        builtLandscape = value
    }
}
