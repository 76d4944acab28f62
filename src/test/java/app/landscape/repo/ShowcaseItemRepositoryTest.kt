package app.landscape.repo

import android.os.Looper
import app.landscape.ui.CategoryViewItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ShowcaseItemRepositoryTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun composesShowcaseCategories() {
        val repository = ShowcaseItemRepository()
        // The first compose finds nothing loaded yet and starts the load.
        assertTrue(repository.composeItemList(ArrayList()).isEmpty())
        val deadline = System.currentTimeMillis() + 10_000
        while (!repository.stateSignal.value.isSuccess() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        val categories: List<CategoryViewItem> = repository.composeItemList(ArrayList())
        assertEquals(4, categories.size)
        assertTrue(categories.all { it.isServerCategory })
        assertEquals(listOf(4, 4, 4, 2), categories.map { it.items.size })
        // An untried premium landscape is in its first trial, so it is shown unlocked; once the
        // trial is over it is locked.
        val premium = categories.first { it.isPremium }.items[1]
        assertTrue(!premium.isPremium && premium.isFavorite)
        LandscapeInfoCollection.get(premium.landscapeId).trialDaysCounter = 0
        repository.updateItem(premium)
        assertTrue(premium.isPremium && !premium.isFavorite)
        repository.dispose()
    }

    /**
     * The showcase is stored in the shared database; it is dropped so that a later test loads it
     * from its own server again.
     */
    @After
    fun dropStoredShowcase() {
        val deadline = System.currentTimeMillis() + 500
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        val worker = Thread { YoModel.showcaseRepo.deleteShowcaseRecords() }
        worker.start()
        worker.join()
    }
}
