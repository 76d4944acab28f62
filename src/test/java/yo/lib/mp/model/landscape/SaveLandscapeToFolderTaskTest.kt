package yo.lib.mp.model.landscape

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.lib.mp.model.LocalServerRule
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SaveLandscapeToFolderTaskTest {
    @get:Rule
    val local = LocalServerRule()

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun theSaveWritesTheManifestPhotoMaskAndNomediaIntoTheLandscapeFolder() {
        // The folder is not created here, so the save has to create it before any of the files
        // below can be read.
        val dir = File(folder.root, "my1")
        val id = "file://" + dir.path
        val info = LandscapeInfo(id)
        info.manifest = LandscapeManifest().apply { name = "Mine" }
        LandscapeInfoCollection.put(info)

        val task = SaveLandscapeToFolderTask(LandscapeFileRepository(), id)
        task.setPhotoJpg(byteArrayOf(1, 2))
        task.setMaskPng(byteArrayOf(3))
        task.isIncludeNomediaFile = true
        local.run(task)

        assertTrue(task.isSuccess)
        // The expected text is a fresh serialization of the same manifest, so the test follows
        // serializeToString rather than fixed JSON.
        assertEquals(info.manifest.serializeToString(), File(dir, "landscape.ywlj").readText())
        assertArrayEquals(byteArrayOf(1, 2), File(dir, "photo.jpg").readBytes())
        assertArrayEquals(byteArrayOf(3), File(dir, "mask.png").readBytes())
        assertTrue(File(dir, ".nomedia").exists())
    }

    @Test
    fun deletingALandscapeRemovesItsFolder() {
        // newFolder creates the folder and one file goes into it, so the delete has to remove a
        // folder that is not empty.
        val dir = folder.newFolder("my2")
        File(dir, "photo.jpg").writeBytes(byteArrayOf(1))
        val id = "file://" + dir.path

        val task = LandscapeFileRepository().deleteLandscape(id)
        local.run(task)

        // The delete task takes the landscape id as its name.
        assertEquals(id, task.name)
        assertFalse(dir.exists())
    }
}
