package landscapecontext

import d6.ColorHelper
import yo.lib.mp.model.weather.part.Sky

/**
 * The sky a landscape shows: the sky of the moment's weather.
 */
class SkyContext(private val context: LandscapeContext) {
    val sky: Sky
        get() = context.weather.sky

    /**
     * The colour of the overcast sky (0xRRGGBB): light grey by day, darkening through dusk to a
     * night grey once the sun is 12 degrees below the horizon.
     */
    fun getColor(): Int {
        val elevation = context.astro.sunMoonState.sun.elevation
        val f = ((elevation + 12.0) / 22.0).coerceIn(0.0, 1.0).toFloat()
        return ColorHelper.mix(0x24282D, 0xB8C0C8, f)
    }
}
