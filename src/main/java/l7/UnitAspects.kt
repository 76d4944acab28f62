package l7

/**
 * The aspects a unit system gives a unit for, in the order the units settings list them, with
 * their titles at the same index. "pressureLevel" is the level pressure is given for.
 */
object UnitAspects {
    private val ids = arrayOf("temperature", "wind_speed", "pressure", "pressureLevel", "precipitation", "distance", "visibility")
    private val titles = arrayOf("Temperature", "Wind speed", "Pressure", "Display pressure for", "Precipitation", "Distance", "Visibility")

    @JvmStatic
    fun getIds(): Array<String> = ids

    @JvmStatic
    fun getTitles(): Array<String> = titles
}
