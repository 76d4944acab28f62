package landscapecontext

import yo.lib.mp.model.weather.part.Sky

/**
 * The sky a landscape shows: the sky of the moment's weather.
 */
class SkyContext(private val context: LandscapeContext) {
    val sky: Sky
        get() = context.weather.sky
}
