/*
 * Holds one time span from start to end together with the weather for it, plus an optional link to
 * a following interval in next.
 */
package yo.lib.mp.model.weather

import time.TimeUtils
import util.NameHashes

class WeatherInterval {
    @JvmField
    var requestId: String? = null

    @JvmField
    var updateTime: Long = 0

    val weather: MomentWeather

    var start: Long = 0

    var end: Long = 0

    @JvmField
    var next: WeatherInterval? = null

    constructor() {
        weather = MomentWeather()
    }

    /**
     * The copy shares the source's weather and next objects instead of building new ones, so
     * changes to either show in both intervals.
     */
    constructor(source: WeatherInterval) {
        start = source.start
        end = source.end
        next = source.next
        weather = source.weather
    }

    /**
     * Only the next interval itself is printed, shallowly, so a long chain is never walked.
     */
    override fun toString(): String {
        var sb = toStringShallow()
        val next = next
        if (next != null) {
            sb += "\nnext...\n" + NameHashes.indent(next.toStringShallow())
        }
        return sb
    }

    fun toStringShallow(): String {
        var result = ""
        result += "start=" + TimeUtils.formatDateTime(start) + "\nend=" + TimeUtils.formatDateTime(end)
        result += "\nweather...\n" + NameHashes.indent(weather.toString())
        return result
    }

    fun dispose() {
    }
}
