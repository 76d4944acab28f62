/*
 * Runs CapabilitiesLoadTask against the local server's radar host. With accepted credentials, the
 * task gets an authentication token and then the capabilities. With refused ones its result stays
 * null.
 */
package yo.lib.mp.model.radar

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.lib.mp.model.LocalServerRule

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CapabilitiesLoadTaskTest {
    @get:Rule
    val local = LocalServerRule()

    /** The base url YoRadar builds when DebugOptions.mapServerName is "radar". */
    private fun baseUrl() = "http://radar.${local.server.rootDomain}"

    @Test
    fun tokenThenCapabilitiesLoad() {
        val task = CapabilitiesLoadTask(baseUrl(), "user", "secret")
        local.run(task)
        val result = checkNotNull(task.result)
        assertNotNull(checkNotNull(result.authenticationData).authHeaderValue)
        val data = checkNotNull(result.capabilities).data
        val europe = checkNotNull(data.getImageData(CapabilitiesData.ID_EUROPE_RADAR_AND_PRECIP_FORECAST))
        // The current time has to be the entry of available at the index named by current.
        assertEquals(europe.times.available[europe.times.current], europe.times.getCurrent())
    }

    @Test
    fun refusedTokenGivesNoResult() {
        // Credentials that the local server refuses give no token, and so no result at all rather
        // than a partial one.
        val task = CapabilitiesLoadTask(baseUrl(), "", "")
        local.run(task)
        assertNull(task.result)
    }
}
