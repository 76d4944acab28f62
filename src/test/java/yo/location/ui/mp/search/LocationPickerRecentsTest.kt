package yo.location.ui.mp.search

import android.os.Looper
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

/**
 * The widgets' place picker stores the place picked among the recents; a class of its own, as
 * LocationPickerActivityTest's picks leave a write scheduled on the main looper that the next test
 * no longer runs.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocationPickerRecentsTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun aPickedPlaceIsStoredAmongTheRecents() {
        YoModel.locationManager.start()
        val activity = Robolectric.buildActivity(LocationPickerActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        (activity.currentFragment as LocationSearchFragment).viewModel.selectItem(LocationSearchItem("gn:2950159"))
        fun storedRecents() = MpOptionsDatabaseAccess.INSTANCE.db.jsonMapQueries.getJsonMap("location").executeAsOneOrNull()?.json?.substringAfter("recentLocations")
        val deadline = System.currentTimeMillis() + 5_000
        while (storedRecents()?.contains("gn:2950159") != true && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(storedRecents().toString(), storedRecents()!!.contains("gn:2950159"))
    }
}
