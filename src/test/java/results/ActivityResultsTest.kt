/*
 * Checks that ActivityResults.attachData copies an intent's extras into an ActivityResult's data
 * bundle, and that a null intent leaves the bundle present but without the station_id value.
 */
package results

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ui.ActivityResult

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ActivityResultsTest {
    @Test
    fun pickedStationReachesTheResultData() {
        val result = ActivityResult(11, Activity.RESULT_OK)
        ActivityResults.attachData(result, Intent().putExtra("station_id", "pws-7"))
        assertEquals("pws-7", result.data.getString("station_id"))
    }

    @Test
    fun resultWithoutIntentKeepsNoValues() {
        val result = ActivityResult(11, Activity.RESULT_OK)
        ActivityResults.attachData(result, null)
        // result.data is read without a null check, so the bundle is expected to exist even when
        // no intent was given.
        assertNull(result.data.getString("station_id"))
    }
}
