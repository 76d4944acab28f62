/*
 * Robolectric tests for the repository that LandscapeRepositoryFactory builds for the "author"
 * key. It turns entries of the authored landscapes directory into stub view items and fills one in
 * asynchronously through loadViewItemInfo. Deletion goes through MelvaDexRepository after a
 * manifest load task has stored the item's info. Each test attaches the Robolectric application to
 * AppHolder before any directory is resolved. Every asynchronous step is driven by idling the main
 * looper in a bounded poll until a callback or task reports back.
 */
package app.landscape3

import android.app.Application
import android.os.Looper
import app.landscape.ui.LandscapeViewItem
import core.AppHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import app.landscape.repo.MelvaDexRepository
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.Disk
import yo.lib.mp.model.landscape.LandscapeUtils
import java.io.File

/**
 * The organizer's "My landscapes" lists the landscape folders the user made, newest first, and
 * reads each one's manifest on demand; a file that is no landscape loads nothing.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FileLandscapeRepositoryTest {
    /**
     * Starts the info load and pumps the main looper up to 200 times, sleeping 10 ms between
     * rounds (about 2 s at most), until the callback stores a non-null item. It returns null when
     * no item comes back within the poll, and the tests read that as "nothing loaded".
     */
    private fun load(repo: LandscapeRepository, item: LandscapeViewItem): LandscapeViewItem? {
        var loaded: LandscapeViewItem? = null
        repo.loadViewItemInfo(item) { loaded = it }
        for (i in 0 until 200) {
            // Idling runs the work posted to the main thread, so a callback posted there runs
            // here. The sleep leaves time for work on other threads to post it.
            shadowOf(Looper.getMainLooper()).idle()
            if (loaded != null) break
            Thread.sleep(10)
        }
        return loaded
    }

    @Test
    fun authoredLandscapesListNewestFirstAndLoadTheirManifest() {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        val dir = LandscapeUtils.getAuthoredLandscapesDir()
        val lake = File(dir, "Lake").apply { mkdirs() }
        File(lake, "landscape.ywlj").writeText("""{"name": "Lake", "views": [{"id": "main"}]}""")
        // Lake gets the older timestamp (1,000,000 ms) and notes.txt the newer one (2,000,000 ms).
        // Newest-first order therefore puts the plain file first, even though it sorts after Lake
        // by name.
        lake.setLastModified(1_000_000L)
        // A plain file with no manifest is still listed as a stub; only loading it yields nothing.
        val notes = File(dir, "notes.txt").apply { writeText("x") }
        notes.setLastModified(2_000_000L)

        val repo = LandscapeRepositoryFactory.create("author")
        val items = repo.loadViewItems()

        assertEquals(listOf("file://" + notes.path, "file://" + lake.path), items.map { it.landscapeId })
        // Listing reads no manifest, so every item stays a stub until loadViewItemInfo fills it.
        assertTrue(items.all { it.isStub })
        // The loaded item carries the manifest's name both as its title and in info.manifest.
        val loaded = load(repo, items[1])!!
        assertEquals("Lake", loaded.title)
        assertEquals("Lake", loaded.info!!.manifest.name)
        assertTrue(repo.containsLandscape(loaded.landscapeId))
        // For notes.txt no item comes back within the poll, so load returns null.
        assertNull(load(repo, items[0]))
    }

    @Test
    fun aLandscapeTheUserMadeIsDeletedWithItsFiles() {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        val garden = File(LandscapeUtils.getAuthoredLandscapesDir(), "p1").apply { mkdirs() }
        File(garden, "landscape.ywlj").writeText("""{"name": "Garden", "views": [{"id": "main"}]}""")
        File(garden, "photo.jpg").writeText("jpeg")
        // The card reads the landscape's manifest, then deletes the item of its info.
        val item = LandscapeViewItem("author", "file://" + garden.path)
        // The task loads the manifest for this id. The loop polls isFinished with the same bounded
        // idle-and-sleep pattern as load.
        val load = LandscapeManifestLoadTask(item.landscapeId)
        load.start()
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (load.isFinished) break
            Thread.sleep(10)
        }
        // The info the task stored is looked up by id and attached to the item before deleting it.
        item.info = LandscapeInfoCollection.getOrNull(item.landscapeId)
        // Stays null until the callback runs, so the loop can tell a false result apart from no
        // result yet.
        var deleted: Boolean? = null
        MelvaDexRepository.deleteLandscape(item) { deleted = it }
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (deleted != null) break
            Thread.sleep(10)
        }
        assertEquals(true, deleted)
        // The whole folder is gone, including photo.jpg, not just the manifest.
        assertFalse(garden.exists())
    }

    @Test
    fun aLegacyLandscapeWhoseNameIsTakenStillLetsTheListOpen() {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        // A folder named Lake exists in both the legacy authored directory and the current one.
        val old = File(Disk.getStorageDirPath(Disk.STORAGE_AUTHORED_LANDSCAPES_LEGACY), "Lake").apply { mkdirs() }
        File(old, "landscape.ywlj").writeText("""{"name": "Lake", "views": [{"id": "main"}]}""")
        val lake = File(LandscapeUtils.getAuthoredLandscapesDir(), "Lake").apply { mkdirs() }
        File(lake, "landscape.ywlj").writeText("""{"name": "Lake", "views": [{"id": "main"}]}""")

        val items = LandscapeRepositoryFactory.create("author").loadViewItems()

        // Only the current directory's Lake is listed; the legacy copy with the same name is left
        // out.
        assertEquals(listOf("file://" + lake.path), items.map { it.landscapeId })
    }
}
