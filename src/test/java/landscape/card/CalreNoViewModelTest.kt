package landscape.card

import android.os.Looper
import app.host3.Host
import app.landscape.ui.LandscapeViewItem
import common.Bundle2
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import organizer.FinishResult
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * The landscape card opens for a landscape of a location and, on Open, finishes with the
 * landscape to show and the arguments it was opened with; a premium one must be unlocked first.
 */
@RunWith(RobolectricTestRunner::class)
class CalreNoViewModelTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun openFinishesWithTheLandscape() {
        val deadline = System.currentTimeMillis() + 20_000
        while (!Host.isLoadFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        val item = LandscapeViewItem("native", NativeLandscapeIds.ID_LANDSCAPE_CLASSIC)
        val args = Bundle2()
        args.putString("item", item.toJsonString())
        args.putString("locationId", "#home")
        val model = CalreNoViewModel()
        val results = ArrayList<FinishResult>()
        model.onFinish = { results.add(it) }
        model.onViewCreated(args)
        assertEquals(NativeLandscapeIds.ID_LANDSCAPE_CLASSIC, model.landscapeItemState.value!!.landscapeId)

        model.onOpenClicked()
        assertEquals(1, results.size)
        assertEquals(10, results[0].code)
        assertEquals(NativeLandscapeIds.ID_LANDSCAPE_CLASSIC, results[0].uri)
        assertEquals("#home", results[0].params.getString("locationId"))

        // A premium landscape on the free licence asks for the unlock instead of opening.
        item.isPremium = true
        args.putString("item", item.toJsonString())
        val locked = CalreNoViewModel()
        var unlockRequests = 0
        locked.onFinish = { results.add(it) }
        locked.onUnlockRequested = { unlockRequests++ }
        locked.onViewCreated(args)
        locked.onOpenClicked()
        assertEquals(1, unlockRequests)
        assertEquals(1, results.size)
    }
}
