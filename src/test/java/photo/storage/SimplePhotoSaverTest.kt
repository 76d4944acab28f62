/*
 * Saves a small green photo with its landscape info through SimplePhotoSaver and reads the written
 * folder back with LandscapeFileReader. It also checks that a second save to an existing name is
 * refused until overwrite is turned on. AppHolder is attached before each test, and the expected
 * paths sit under the application's files directory.
 */
package photo.storage

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import app.photo.LandscapeFileReader
import core.AppHolder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import photo.PhotoData
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SimplePhotoSaverTest {
    @Before
    fun attach() {
        AppHolder.attach(RuntimeEnvironment.getApplication())
    }

    /**
     * Builds a 6 by 4 ARGB bitmap filled green, plus its JPEG bytes at quality 90. Those bytes are
     * what the first test expects to find in photo.jpg.
     */
    private fun photoData(): PhotoData {
        val info = LandscapeInfo("#temp")
        // The name holds a colon. The first test expects it as Hill_ north in the folder name,
        // while the manifest text read back still contains Hill: north.
        info.manifest = LandscapeManifest().apply { name = "Hill: north"; type = "picture" }
        val photo = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888)
        photo.eraseColor(Color.GREEN)
        val bytes = ByteArrayOutputStream().also { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        return PhotoData(info, null).apply {
            setPhoto(photo)
            setPhotoBytes(bytes)
        }
    }

    @Test
    fun savedLandscapeReadsBack() {
        val data = photoData()
        // With null as the third argument, the expected folder comes from the manifest name. The
        // second test passes hill instead and gets landscapes/hill.
        val saver = SimplePhotoSaver(6, data, null)

        val path = checkNotNull(saver.save())

        assertTrue(saver.isSaved)
        assertEquals(File(RuntimeEnvironment.getApplication().filesDir, "landscapes/Hill_ north").absolutePath, path)
        val saved = LandscapeInfo("saved").apply { localPath = path }
        val reader = LandscapeFileReader(saved)
        assertArrayEquals(data.photoBytes, reader.readFile("photo.jpg"))
        assertTrue(String(checkNotNull(reader.readFile("landscape.ywlj"))).contains("Hill: north"))
        assertTrue(checkNotNull(reader.readFile("thumbnail.jpg")).isNotEmpty())
    }

    @Test
    fun existingLandscapeIsKeptUnlessOverwritten() {
        // The first save creates landscapes/hill, so the next saver with the same name meets an
        // existing folder.
        SimplePhotoSaver(6, photoData(), "hill").save()

        val second = SimplePhotoSaver(6, photoData(), "hill")
        assertNull(second.save())
        assertFalse(second.isSaved)

        // After setOverwrite(true), the same saver instance that was refused saves and returns the
        // existing folder's path.
        second.setOverwrite(true)
        assertEquals(File(RuntimeEnvironment.getApplication().filesDir, "landscapes/hill").absolutePath, second.save())
    }
}
