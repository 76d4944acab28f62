/*
 * Writes a photo and a mask into a temporary folder and points a LandscapeInfo's localPath at that
 * folder. It runs PhotoMasker.load and reads the result's pixels as bytes. The first test checks
 * that white mask pixels make the photo transparent, while pixels the mask leaves unset keep it
 * opaque. The second test checks the error message when photo.jpg is absent.
 */
package app.photo

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import core.AppHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeViewInfo
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PhotoMaskerTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun attach() {
        AppHolder.attach(RuntimeEnvironment.getApplication())
    }

    private fun write(file: File, bitmap: Bitmap, format: Bitmap.CompressFormat) {
        // Quality 100 is the highest, but JPEG can still shift colours, so the ground check below
        // uses a threshold rather than an exact value.
        file.outputStream().use { bitmap.compress(format, 100, it) }
    }

    @Test
    fun maskCutsTheSkyOutOfThePhoto() {
        val dir = folder.newFolder("landscape")
        val photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        photo.eraseColor(Color.rgb(200, 40, 40))
        write(File(dir, "photo.jpg"), photo, Bitmap.CompressFormat.JPEG)
        // The mask covers the sky (upper half); the ground below it is transparent.
        val mask = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        for (y in 0 until 4) for (x in 0 until 8) mask.setPixel(x, y, Color.WHITE)
        write(File(dir, "mask.png"), mask, Bitmap.CompressFormat.PNG)

        val info = LandscapeInfo("test")
        info.localPath = dir.absolutePath
        info.manifest = LandscapeManifest().apply { defaultView }
        val masker = PhotoMasker(LandscapeViewInfo(info))
        // load runs on this thread, and its results are read right after it with no waiting.
        masker.load()

        assertNull(masker.getError())
        val result = checkNotNull(masker.getPhotoBitmap())
        assertEquals(8, result.width)
        val pixels = checkNotNull(result.getPixels())
        // Byte offset of pixel x=3, y=1 at 4 bytes a pixel, with +0 read as red and +3 as alpha:
        // (1*8+3)*4 = 44; the ground pixel x=3, y=6 gives (6*8+3)*4 = 204.
        val sky = (1 * 8 + 3) * 4
        val ground = (6 * 8 + 3) * 4
        assertEquals(0, pixels[sky + 3].toInt() and 0xff)
        assertEquals(255, pixels[sky].toInt() and 0xff)
        assertEquals(255, pixels[ground + 3].toInt() and 0xff)
        // The ground keeps the photo's red of 200 give or take JPEG loss, hence > 150 rather than
        // equality.
        assertEquals(true, (pixels[ground].toInt() and 0xff) > 150)
    }

    @Test
    fun missingPhotoIsAnError() {
        val info = LandscapeInfo("test")
        info.localPath = folder.newFolder("empty").absolutePath
        info.manifest = LandscapeManifest()
        val masker = PhotoMasker(LandscapeViewInfo(info))
        masker.load()

        // The message, including the missing file's name, is matched exactly.
        assertEquals("Photo-file is not read: photo.jpg", masker.getError()?.message)
    }
}
