/*
 * Holds the conditions under which a scene script may run, compared by value across all eight
 * fields. Its getters expose the same data under other names or as pairs.
 */
package app.landscape2

import yo.lib.mp.model.location.climate.SeasonMap

/**
 * By default every season is allowed, no clouds are listed, the three ranges span all Int values,
 * and only ignoreSleep is false.
 */
class YoScriptCondition(
    val seasons: List<String> = SeasonMap.SEASONS,
    val clouds: List<String> = emptyList(),
    val temp: IntRange = IntRange(Int.MIN_VALUE, Int.MAX_VALUE),
    val waterTemp: IntRange = IntRange(Int.MIN_VALUE, Int.MAX_VALUE),
    val hour: IntRange = IntRange(Int.MIN_VALUE, Int.MAX_VALUE),
    val ignoreSleep: Boolean = false,
    val ignorePrecip: Boolean = true,
    val ignoreOvercast: Boolean = true,
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is YoScriptCondition) return false

        // Lists compare by content and order, so the same seasons in another order make two
        // conditions unequal. IntRange equality treats any two empty ranges as equal.
        if (seasons != other.seasons) return false
        if (clouds != other.clouds) return false
        if (temp != other.temp) return false
        if (waterTemp != other.waterTemp) return false
        if (hour != other.hour) return false
        if (ignoreSleep != other.ignoreSleep) return false
        if (ignorePrecip != other.ignorePrecip) return false
        if (ignoreOvercast != other.ignoreOvercast) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines the same fields in the same order with the 31 multiplier, so equal conditions
        // always hash alike.
        var result = seasons.hashCode()
        result = 31 * result + clouds.hashCode()
        result = 31 * result + temp.hashCode()
        result = 31 * result + waterTemp.hashCode()
        result = 31 * result + hour.hashCode()
        result = 31 * result + ignoreSleep.hashCode()
        result = 31 * result + ignorePrecip.hashCode()
        result = 31 * result + ignoreOvercast.hashCode()
        return result
    }

    override fun toString(): String {
        return "YoScriptCondition(seasons=$seasons, clouds=$clouds, temp=$temp, waterTemp=$waterTemp, hour=$hour, ignoreSleep=$ignoreSleep, ignorePrecip=$ignorePrecip, ignoreOvercast=$ignoreOvercast)"
    }

    /** [temp] as its lowest and highest value. */
    val temperature: Pair<Int, Int>
        get() = Pair(temp.first, temp.last)

    /** [waterTemp] as its lowest and highest value. */
    val swimmingTemperature: Pair<Int, Int>
        get() = Pair(waterTemp.first, waterTemp.last)

    val hours: IntRange
        get() = hour

    /** Whether the scene may run while the mood indicator (the sleep bubble) shows. */
    val ignoreIndicator: Boolean
        get() = ignoreSleep

    /**
     * Returns ignorePrecip unchanged, so it is true unless a condition passes false.
     */
    val allowPrecipitation: Boolean
        get() = ignorePrecip

    val allowOvercast: Boolean
        get() = ignoreOvercast
}
