package yo.lib.mp.model.location

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocationInfoRequestTest {
    /**
     * An id that resolves to a "gn " one is requested without the prefix.
     */
    @Test
    fun gnPrefixOfTheResolvedIdIsStripped() {
        assertEquals("2643743", LocationInfoRequest("gn 2643743").id)
    }
}
