/*
 * Runs RadarAuthManager against the local test server. It checks that valid credentials leave a
 * bearer token on YoModel.radar and that an empty password gets none. Each manager first
 * initializes networking and stores the credentials for the server's root URL, then builds the
 * client on that URL.
 */
package radar2

import app.auth.ServerCredentials
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoModelHelper

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RadarAuthManagerTest {
    @get:Rule
    val local = LocalServerRule()

    /**
     * One base URL, ending in a slash, is used both for the stored credentials and for the client,
     * so both refer to the same server.
     */
    private fun manager(password: String): RadarAuthManager {
        YoModelHelper.initNetworking()
        val baseUrl = "http://${local.server.rootDomain}/"
        ServerCredentials.setCredentials(baseUrl, "user", password)
        return RadarAuthManager(ForecaWebClient(baseUrl))
    }

    /** The model's token lives on with the process; the next test starts without one. */
    @After
    fun forgetToken() {
        YoModel.radar.authenticationData = null
    }

    @Test
    fun theRadarProviderGivesABearerToken() {
        assertTrue(manager("secret").tryAuthenticate())
        val data = checkNotNull(YoModel.radar.authenticationData)
        // An expiry of 3600 is what the local server is expected to issue with the token.
        assertEquals(3600, data.expiresIn)
        assertEquals("Bearer ${data.accessToken}", data.authHeaderValue)
    }

    @Test
    fun refusedCredentialsGiveNoToken() {
        // The after-test reset leaves no token from the other test, so only this refusal decides
        // the result.
        assertFalse(manager("").tryAuthenticate())
    }
}
