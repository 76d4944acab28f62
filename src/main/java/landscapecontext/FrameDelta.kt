package landscapecontext

import yo.lib.mp.model.location.moment.MomentModelDelta

/**
 * What changed in a [LandscapeContext] since the previous frame. The context hands one to its
 * listeners at most once a frame, and landscape parts get it through onUpdate.
 */
class FrameDelta {
    /**
     * Everything is to be refreshed, the other flags may be left unset
     */
    @JvmField
    var all = false

    @JvmField
    var light = false

    @JvmField
    var weather = false

    @JvmField
    var season = false

    @JvmField
    var astro = false

    @JvmField
    var time = false

    @JvmField
    var day = false

    @JvmField
    var timezone = false

    @JvmField
    var sky = false

    /**
     * The view size or the stage scale changed
     */
    @JvmField
    var viewport = false

    @JvmField
    var location = false

    /**
     * Another landscape was put in place
     */
    @JvmField
    var landscape = false

    /**
     * Play was switched on or off
     */
    @JvmField
    var switched = false

    /**
     * The moment model's own delta when the change came from it
     */
    @JvmField
    var momentDelta: MomentModelDelta? = null

    fun isSkyChanged(): Boolean = sky || weather || astro

    fun isTimeChanged(): Boolean = time || day || timezone

    override fun toString(): String =
        "all=$all, light=$light, weather=$weather, season=$season, astro=$astro, time=$time, day=$day, " +
            "timezone=$timezone, sky=$sky, viewport=$viewport, location=$location, landscape=$landscape, " +
            "switched=$switched, momentDelta=$momentDelta"
}
