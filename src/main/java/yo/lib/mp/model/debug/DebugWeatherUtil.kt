/*
 * Shifts the timestamps of cached weather JSON by one shared delta so debug data lines up with a
 * chosen time. Because JsonObject is read-only, each nested object that changes is copied to a
 * mutable map, edited through JsonHelper and wrapped again; untouched fields are carried over as
 * they are. Every timestamp goes through TimeUtils.parse, then has delta added, then goes through
 * TimeUtils.format, so the gaps between times are kept.
 */
package yo.lib.mp.model.debug

import rs.lib.mp.json.JsonHelper
import time.TimeUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

object DebugWeatherUtil {

    /**
     * Adjust DOM start time
     */
    @JvmStatic
    fun adjustCurrentDomStartTime(
        json: JsonObject,
        currentTime: Long
    ): JsonObject {
        // delta moves observationTime.value to currentTime; downloadTime and updateTime.value get
        // the same shift, so an observation one hour old moves everything 3,600,000 ms later.
        val dom = json.toMutableMap()
        val newTime = currentTime
        val delta =
            newTime - TimeUtils.parse(
                JsonHelper.getString(
                    JsonHelper.getObject(
                        json,
                        "observationTime"
                    ), "value"
                )
            )
        JsonHelper.putString(
            dom, "downloadTime", TimeUtils.format(TimeUtils.parse(JsonHelper.getString(json, "downloadTime")) + delta)
        )
        val updateTime =
            TimeUtils.parse(JsonHelper.getString(JsonHelper.getObject(json, "updateTime"), "value")) + delta
        val updateTimeMap = checkNotNull(JsonHelper.getObject(json, "updateTime")).toMutableMap()
        JsonHelper.putString(updateTimeMap, "value", TimeUtils.format(updateTime))
        dom.put("updateTime", JsonObject(updateTimeMap))
        return JsonObject(dom)
    }

    @JvmStatic
    fun adjustForecastDomStartTime(
        json: JsonObject?,
        hoursDelta: Float
    ): JsonObject? {
        if (json == null) {
            return null
        }
        /**
         * Adjusts DOM (start day time) to the day start of the date set by hour delta.
         * Shift forecast interval times to contain the specified start day time.
         *
         */
        val dom = json.toMutableMap()
        val intervals = checkNotNull(JsonHelper.getObject(json, "intervals"))
        // intervalsMap and alist are wrapped into dom before they are filled; the loop and the
        // finish update below write into these same collections.
        val intervalsMap = intervals.toMutableMap()
        dom.put("intervals", JsonObject(intervalsMap))
        val intervalsList = checkNotNull(JsonHelper.getArray(intervals, "interval"))
        val alist = intervalsList.toMutableList()
        // The copied list is emptied so the loop can refill it with shifted entries in the
        // original order.
        alist.clear()
        JsonHelper.putArray(intervalsMap, "interval", JsonArray(alist))
        // The first interval anchors the shift, so the interval array must not be empty.
        val cdom = intervalsList[0] as JsonObject
        val domStartTime = TimeUtils.parse(JsonHelper.getString(cdom, "start"))
        // delta aligns the first interval's day start with the day start of the current time
        // shifted by hoursDelta, then subtracts hoursDelta in milliseconds. For example, 2.5 hours
        // gives 9,000,000 ms.
        val delta = TimeUtils.startOfDay(TimeUtils.now() + TimeUtils.hoursToMillis(hoursDelta)) -
            TimeUtils.startOfDay(domStartTime) -
            (3600000L * hoursDelta).toLong()
        // Each interval's start is shifted, and its finish only when present. With hoursDelta 0,
        // delta is a whole number of days, so each interval keeps its time of day while the first
        // one lands on today's date.
        for (element in intervalsList) {
            val entry1 = element  as JsonObject
            val start = TimeUtils.parse(JsonHelper.getString(entry1, "start"))
            val entry1map = entry1.toMutableMap()
            JsonHelper.putString(entry1map, "start", TimeUtils.format(start + delta))
            val finish = JsonHelper.getString(entry1, "finish")
            if (finish != null) {
                JsonHelper.putString(entry1map, "finish", TimeUtils.format(TimeUtils.parse(finish) + delta))
            }
            alist.add(JsonObject(entry1map))
        }
        // The forecast-level downloadTime, intervals finish, updateTime, lastUpdateTime and
        // nextUpdateTime move by the same delta; checkNotNull throws IllegalStateException if any
        // of the three time objects is missing.
        JsonHelper.putString(
            dom, "downloadTime", TimeUtils.format(TimeUtils.parse(JsonHelper.getString(json, "downloadTime")) + delta)
        )
        JsonHelper.putString(
            intervalsMap, "finish", TimeUtils.format(TimeUtils.parse(JsonHelper.getString(intervals, "finish")) + delta)
        )
        val updateTime =
            TimeUtils.parse(JsonHelper.getString(JsonHelper.getObject(json, "updateTime"), "value")) + delta
        val updateTimeMap = checkNotNull(JsonHelper.getObject(json, "updateTime")).toMutableMap()
        JsonHelper.putString(updateTimeMap, "value", TimeUtils.format(updateTime))
        dom.put("updateTime", JsonObject(updateTimeMap))
        val lastUpdateTime =
            TimeUtils.parse(JsonHelper.getString(JsonHelper.getObject(json, "lastUpdateTime"), "value")) + delta
        val lastUpdateTimeMap = checkNotNull(JsonHelper.getObject(json, "lastUpdateTime")).toMutableMap()
        JsonHelper.putString(lastUpdateTimeMap, "value", TimeUtils.format(lastUpdateTime))
        dom.put("lastUpdateTime", JsonObject(lastUpdateTimeMap))
        val nextUpdateTime =
            TimeUtils.parse(JsonHelper.getString(JsonHelper.getObject(json, "nextUpdateTime"), "value")) + delta
        val nextUpdateTimeMap = checkNotNull(JsonHelper.getObject(json, "nextUpdateTime")).toMutableMap()
        JsonHelper.putString(nextUpdateTimeMap, "value", TimeUtils.format(nextUpdateTime))
        dom.put("nextUpdateTime", JsonObject(nextUpdateTimeMap))
        return JsonObject(dom)
    }
}
