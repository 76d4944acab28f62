package yo.lib.mp.model.location

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.json.JsonHelper

/**
 * A place's country code is lower case, as FlagView's "flag/256/<code>.png" and
 * RuConfigDownloadWorker's home check (== "ru") read it; the radar countries still match.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CountryCodeTest {
    @Test
    fun countryCodeIsLowerCase() {
        val serverInfo = ServerLocationInfo()
        serverInfo.readJson(JsonHelper.parseObject("""{"id": "gn:524901", "path": "2017370/524894/524901"}"""))
        assertEquals("ru", LocationInfo(serverInfo).findCountryCode())
        assertTrue(LocationConstants.isForecaRadarCountry("2921044"))
    }

    /**
     * A place in a left-hand traffic country (London) reads side 1, left.
     */
    @Test
    fun trafficSideIsLeftInALeftHandTrafficCountry() {
        val serverInfo = ServerLocationInfo()
        serverInfo.readJson(JsonHelper.parseObject("""{"id": "gn:2643743", "path": "2635167/6269131/2643743"}"""))
        assertEquals(1, LocationInfo(serverInfo).trafficSide)
    }
}
