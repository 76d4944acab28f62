/*
 * Drives MomentModel over places loaded from the local server and checks its day, weather and time
 * zone. Each test starts the location manager and loads the place info, plus weather where needed,
 * with LocationInfoLoadTask or WeatherLoadTask. It then selects the place on a Location and builds
 * the model. After a moment change the tests call apply, ask the main-thread deferrer to schedule
 * its apply and idle the main looper, which runs the model's deferred validation before the
 * asserts; the place-switch tests only idle the looper. aPlaceWithItsWeather holds the setup
 * shared by the two weather tests.
 */
package yo.lib.mp.model.location.moment

import android.os.Looper
import core.Platform
import java.time.LocalDateTime
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.time.Moment
import time.TimeUtils
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.WeatherUtil

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MomentModelTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun dayOfTheMomentHasThePlacesSunriseAndSunset() {
        YoModel.locationManager.start()
        val request = LocationInfoRequest("gn:2950159")
        // The same "test" string is given to the Location and to the MomentModel below.
        request.clientItem = "test"
        local.run(LocationInfoLoadTask(request))
        val location = Location(YoModel.locationManager, "test")
        location.select("gn:2950159")
        shadowOf(Looper.getMainLooper()).idle()

        val model = MomentModel(location, "test")
        // Berlin (52.5 N) on the longest day of the year: sun up from 02:43 to 19:33 GMT.
        model.moment.localTime = LocalDateTime.of(2026, 6, 21, 12, 0).toEpochSecond(ZoneOffset.UTC) * 1000
        model.moment.apply()
        // The model validates on the main thread's deferred queue; run it now.
        Platform.mainThreadController().deferrer.scheduleApply()
        shadowOf(Looper.getMainLooper()).idle()

        val time = model.day.sunRiseSetTime
        val timeZone = model.moment.timeZone
        // sunrise and sunset are local times, so localToGmt shifts each one by the moment's time
        // zone before the hour is read; 02:43 GMT then reads as 2 and 19:33 GMT as 19.
        assertEquals(2, TimeUtils.getHours(TimeUtils.localToGmt(time.sunrise, timeZone)))
        assertEquals(19, TimeUtils.getHours(TimeUtils.localToGmt(time.sunset, timeZone)))
        assertEquals("summer", model.day.getSeasonId())
    }

    @Test
    fun aForecastMomentTakesItsUpdateTimeFromTheForecast() {
        val location = aPlaceWithItsWeather()

        val model = MomentModel(location, "test")
        // A full day ahead of now places the moment in the forecast, as the source check below
        // expects.
        model.moment.gmt = TimeUtils.now() + 24 * 60 * 60 * 1000L
        model.moment.apply()
        Platform.mainThreadController().deferrer.scheduleApply()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("forecast", model.weather.source)
        // The test fails if any line that ShadowLog captured contains "updateTime missing".
        assertFalse(ShadowLog.getLogs().any { it.msg?.contains("updateTime missing") == true })
    }

    @Test
    fun aWindTurningPastNorthBetweenForecastStepsReadsNorth() {
        val location = aPlaceWithItsWeather()
        // The wind from 350 degrees, then from 10 degrees at the next forecast step.
        val interval = checkNotNull(location.weather.forecast.findForecastIntervalForGmt(TimeUtils.now() + 24 * 60 * 60 * 1000L))
        interval.weather.wind.direction.value = 350f
        checkNotNull(interval.next).weather.wind.direction.value = 10f

        val model = MomentModel(location, "test")
        // The midpoint lies halfway between the two readings. Blending 350 and 10 the short way
        // across north gives 0, which formats as N, while a plain average of the numbers would
        // give 180.
        model.moment.gmt = (interval.start + interval.end) / 2
        model.moment.apply()
        Platform.mainThreadController().deferrer.scheduleApply()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("N", WeatherUtil.formatWindDirection(model.weather.wind.direction.value, true, false))
    }

    @Test
    fun dayHasTheSeasonOfThePlacesMapUntilOneIsChosenForIt() {
        YoModel.locationManager.start()
        val request = LocationInfoRequest("gn:3530597")
        request.clientItem = "test"
        local.run(LocationInfoLoadTask(request))
        val location = Location(YoModel.locationManager, "test")
        location.select("gn:3530597")
        shadowOf(Looper.getMainLooper()).idle()

        val model = MomentModel(location, "test")
        // Local noon, built the same way as above, on a day inside the map's late autumn span.
        model.moment.localTime = LocalDateTime.of(2026, 12, 14, 12, 0).toEpochSecond(ZoneOffset.UTC) * 1000
        model.moment.apply()
        Platform.mainThreadController().deferrer.scheduleApply()
        shadowOf(Looper.getMainLooper()).idle()
        // Mexico City's map: late autumn ("naked") from 15 November to 15 December.
        assertEquals("naked", model.day.getSeasonId())

        // Summer chosen in the location's properties, saved as LocationPropertiesViewModel does.
        val info = LocationInfoCache.get("gn:3530597")
        // The landscape redraws its season on a change of the day.
        var dayChanged = false
        // The flag is or-ed, so a later change event without the day flag cannot clear it.
        model.onChange.add { dayChanged = dayChanged || (it.data as MomentModelDelta).day }
        info.seasonId = "summer"
        // After the info's own apply, the manager is invalidated and applied, and then the
        // deferred queue and the looper run, all before the season is read.
        info.apply()
        YoModel.locationManager.invalidate()
        YoModel.locationManager.apply()
        Platform.mainThreadController().deferrer.scheduleApply()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("summer", model.day.getSeasonId())
        assertTrue(dayChanged)
    }

    @Test
    fun aPlaceSwitchTellsTheMomentsListenersOfTheNewTimeZone() {
        YoModel.locationManager.start()
        // Both places' info is loaded before the first select, so the second place is already
        // loaded when the switch happens.
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:3530597").also { it.clientItem = "test" }))
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:1850147").also { it.clientItem = "test" }))
        val location = Location(YoModel.locationManager, "test")
        location.select("gn:3530597")
        shadowOf(Looper.getMainLooper()).idle()
        val model = MomentModel(location, "test")
        // The forecast panel keeps a copy of the moment, as HomeScreenController's listener makes it.
        val panelMoment = Moment()
        // The copy is refreshed only by onChange, so it shows the new time zone only if the moment
        // fires a change on the place switch.
        model.moment.onChange.add(ObjectEventListener<Moment> { panelMoment.assign(it) })

        location.select("gn:1850147")
        shadowOf(Looper.getMainLooper()).idle()

        // 9 is the time zone, in hours, of the place switched to.
        assertEquals(9f, model.moment.timeZone)
        assertEquals(9f, panelMoment.timeZone)
    }

    @Test
    fun anHourChosenAheadStaysAheadInThePlaceSwitchedTo() {
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:5368361").also { it.clientItem = "test" }))
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:1850147").also { it.clientItem = "test" }))
        val location = Location(YoModel.locationManager, "test")
        location.select("gn:5368361")
        shadowOf(Looper.getMainLooper()).idle()
        val model = MomentModel(location, "test")
        // Two hours ahead in Los Angeles; Tokyo's clock is 17 hours on, so the same local time
        // there would be 15 hours past.
        val gmt = TimeUtils.now() + 2 * 60 * 60 * 1000L
        // The moment is set as an instant in GMT, and the switch must keep it: two hours ahead
        // stays two hours ahead while only the time zone changes to 9.
        model.moment.gmt = gmt
        model.moment.apply()

        location.select("gn:1850147")
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(9f, model.moment.timeZone)
        assertEquals(gmt, model.moment.gmt)
    }

    /** A place selected with its current weather and forecast loaded from the local server. */
    private fun aPlaceWithItsWeather(): Location {
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:5856195").also { it.clientItem = "test" }))
        // Current and forecast weather both finish loading before the place is selected, so the
        // location has both when it is returned.
        local.run(WeatherLoadTask(WeatherRequest("gn:5856195", "current").also { it.clientItem = "test" }))
        local.run(WeatherLoadTask(WeatherRequest("gn:5856195", "forecast").also { it.clientItem = "test" }))
        val location = Location(YoModel.locationManager, "test")
        location.select("gn:5856195")
        shadowOf(Looper.getMainLooper()).idle()
        return location
    }
}
