/*
 * Loads the landscape showcase from the local server through LoadShowcaseTask. It checks that the
 * repository's model ends up loaded with four groups, and that the load also gives photo landscape
 * "101" its server info in LandscapeInfoCollection.
 */
package yo.lib.mp.model.landscape

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ShowcaseTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun showcaseLoads() {
        val repository = LandscapeShowcaseRepository()
        local.run(LoadShowcaseTask(repository))
        val model = repository.showcaseModel
        assertTrue(model.isLoaded)
        assertEquals(4, model.groups.size)
        // The short id is first resolved to the full id that the collection is keyed by.
        val first = LandscapeServer.resolvePhotoLandscapeId("101")
        assertTrue(LandscapeInfoCollection.getOrNull(first)?.serverInfo != null)
    }
}
