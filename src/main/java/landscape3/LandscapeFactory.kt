package landscape3

import landscapecontext.LandscapeContext
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Picks the task that loads a landscape by its id: the app's own landscapes are built by their
 * class, any other id is a photo landscape read from its url.
 */
object LandscapeFactory {
    fun create(context: LandscapeContext, landscapeId: String): LandscapeTask {
        if (LandscapeInfo.isNative(landscapeId)) {
            return LandscapeClassLoadTask(context, landscapeId)
        }
        return PhotoLandscapeLoadTask(context, landscapeId)
    }
}
