package yo.lib.mp.model.debug

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import rs.lib.mp.json.JsonHelper
import time.TimeUtils

class DebugWeatherUtilTest {
    @After
    fun tearDown() {
        TimeUtils.setCurrentTime(0L)
    }

    /**
     * At 05:12 local time on 9 September at +3 hours, a forecast that starts on 1 September moves
     * to start at that local midnight, 21:00 GMT the day before.
     */
    @Test
    fun forecastMovesToTheLocalDayOfTheCurrentTime() {
        TimeUtils.setCurrentTime(TimeUtils.toMillis(2014, 9, 9, 2, 12, 0))
        val json = JsonHelper.parseObject(
            """{"downloadTime": "2014-09-01T10:00:00",
            "intervals": {"finish": "2014-09-02T00:00:00", "interval": [
                {"start": "2014-09-01T00:00:00", "finish": "2014-09-01T03:00:00"},
                {"start": "2014-09-01T03:00:00", "finish": "2014-09-01T06:00:00"}]},
            "updateTime": {"value": "2014-09-01T10:00:00"},
            "lastUpdateTime": {"value": "2014-09-01T10:00:00"},
            "nextUpdateTime": {"value": "2014-09-01T11:00:00"}}"""
        )
        val adjusted = checkNotNull(DebugWeatherUtil.adjustForecastDomStartTime(json, 3f))
        val intervals = checkNotNull(JsonHelper.getArray(JsonHelper.getObject(adjusted, "intervals"), "interval"))
        assertEquals("2014-09-08T21:00:00", JsonHelper.getString(intervals[0], "start"))
    }
}
