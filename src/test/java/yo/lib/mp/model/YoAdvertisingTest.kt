package yo.lib.mp.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class YoAdvertisingTest {
    private val ad = YoAdvertising()

    @Test
    fun unitIdsMapPerNetwork() {
        assertEquals(YoAdvertising.HUAWEI_BANNER_ID, ad.resolveUnitId("huawei", YoAdvertising.ADMOB_BANNER_RADAR_ID))
        assertEquals(YoAdvertising.MY_TARGET_REWARDED_SLOT_ID.toString(), ad.resolveUnitId("myTarget", YoAdvertising.ADMOB_LANDSCAPE_REWARDED_VIDEO_ID))
        assertEquals(YoAdvertising.ADMOB_BANNER_ID, ad.resolveUnitId("admob", YoAdvertising.ADMOB_BANNER_ID))
    }

    @Test
    fun unknownBlockOfAKnownNetworkFails() {
        assertThrows(IllegalStateException::class.java) {
            ad.resolveUnitId("huawei", YoAdvertising.ADMOB_APP_OPEN_ID)
        }
    }
}
