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

    // The names the scene code reads the same flags by.

    val fullUpdate: Boolean
        get() = all

    val full: Boolean
        get() = all

    /**
     * Everything, or play was switched on or off
     */
    val changed: Boolean
        get() = all || switched

    val contextChanged: Boolean
        get() = all || weather

    val invalid: Boolean
        get() = all

    val lightChanged: Boolean
        get() = light

    val weatherChanged: Boolean
        get() = weather

    val dayChanged: Boolean
        get() = day

    val viewportChanged: Boolean
        get() = viewport

    val sizeChanged: Boolean
        get() = viewport

    val orientationChanged: Boolean
        get() = viewport

    val resized: Boolean
        get() = viewport

    /**
     * What the view shows changed: its size, its light or its season, or everything
     */
    val viewChanged: Boolean
        get() = all || viewport || light || season

    val layoutChanged: Boolean
        get() = viewport

    /**
     * The view's transform or the light's colour transform changed, or everything
     */
    val transformChanged: Boolean
        get() = all || viewport || light

    val structureChanged: Boolean
        get() = landscape

    val reloaded: Boolean
        get() = landscape

    val moment: MomentModelDelta?
        get() = momentDelta

    val momentModel: MomentModelDelta?
        get() = momentDelta

    /**
     * The moment model's delta when the time changed, else null
     */
    val timeChange: MomentModelDelta?
        get() = if (time) momentDelta else null

    fun isSkyChanged(): Boolean = sky || weather || astro

    fun isTimeChanged(): Boolean = time || day || timezone

    override fun toString(): String =
        "all=$all, light=$light, weather=$weather, season=$season, astro=$astro, time=$time, day=$day, " +
            "timezone=$timezone, sky=$sky, viewport=$viewport, location=$location, landscape=$landscape, " +
            "switched=$switched, momentDelta=$momentDelta"
}
