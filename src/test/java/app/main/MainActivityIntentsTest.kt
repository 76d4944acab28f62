package app.main

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The weather intent of widgets and notifications resolves to the manifest's main activity and
 * carries the location.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityIntentsTest {
    @Test
    fun weatherIntentOpensMainActivity() {
        val context = RuntimeEnvironment.getApplication()
        val intent = MainActivityIntents.createWeatherIntent(context, "gn:2643743", null, null)
        val info = checkNotNull(context.packageManager.resolveActivity(intent, 0))
        assertEquals("yo.activity.MainActivity", info.activityInfo.name)
        assertEquals("gn:2643743", intent.getStringExtra("locationId"))
    }
}
