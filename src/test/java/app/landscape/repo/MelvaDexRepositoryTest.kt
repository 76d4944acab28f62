/*
 * Runs the "My landscapes" category flow against a real folder exposed as a document tree. The
 * storage is pointed at that tree before a saved landscape folder with its manifest is written
 * into it. The repository's selected landscape is then set to a file URI under the app's
 * authored-landscapes directory. The category is composed, author landscapes are loaded and the
 * category is updated, in that order.
 */
package app.landscape.repo

import android.app.Application
import android.provider.DocumentsContract
import core.AppHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import organizer.LandscapeParams
import yo.lib.mp.model.FolderDocumentsProvider
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.landscape.LandscapeUtils
import yo.lib.mp.model.landscape.author.LandscapeStorageNotifier
import yo.lib.mp.model.storage.YoStorage
import java.io.File

/**
 * With the storage folder set, "My landscapes" is composed while a landscape of the app's own
 * folder (one just made from a photo) is selected, and lists the landscape saved in the storage.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MelvaDexRepositoryTest {
    @Test
    fun aLandscapeOfTheAppsFolderSelectedWithTheStorageSet() {
        val app = RuntimeEnvironment.getApplication()
        AppHolder.attach(app)
        val root = File(app.cacheDir, "storage")
        // Serves the cache subfolder as a documents provider so that storage URIs resolve to plain
        // files under root.
        FolderDocumentsProvider.install(root)
        YoStorage.landscapeStorage.initializeWithUri(FolderDocumentsProvider.treeUri.toString())
        // Signals a major storage change right after the storage URI is set, before any landscape
        // is written or composed.
        LandscapeStorageNotifier.dispatchMajorChange()
        val saved = File(root, "Landscapes/my/Lake").apply { mkdirs() }
        // The folder counts as a saved landscape because of this manifest file, which holds a name
        // and one view.
        File(saved, "landscape.ywlj").writeText("""{"name": "Lake", "views": [{"id": "main"}]}""")
        MelvaDexRepository.params = LandscapeParams().apply {
            // "p1" is never created on disk; only the selected ID's form matters here.
            selectedLandscapeId = "file://" + File(LandscapeUtils.getAuthoredLandscapesDir(), "p1").path
        }

        // single() fails unless exactly one category is composed.
        val category = MelvaDexRepository.composeItemList(ArrayList()).single()
        MelvaDexRepository.loadAuthorLandscapes()
        MelvaDexRepository.updateCategory(category)

        // The expected ID is the document URI for the Lake folder, built from the tree with the
        // "primary:" document ID the provider uses.
        val lake = DocumentsContract.buildDocumentUriUsingTree(FolderDocumentsProvider.treeUri, "primary:Landscapes/my/Lake")
        assertEquals(listOf(lake.toString()), category.items.map { it.landscapeId })
    }
}
