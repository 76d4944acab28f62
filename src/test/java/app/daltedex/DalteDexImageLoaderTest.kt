/*
 * Writes a 60×40 JPEG into a landscape folder under the app's files directory, points an author
 * LandscapeViewItem at that folder by file URI, and checks that DalteDexImageLoader delivers the
 * picture as the cover through coverSignal. The test polls for up to 10 s while idling the main
 * looper, then expects the cover to be 60 wide and loading to have stopped.
 */
package app.daltedex

import android.app.Application
import android.graphics.Bitmap
import android.os.Looper
import app.landscape.ui.LandscapeViewItem
import core.AppHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DalteDexImageLoaderTest {
    @Test
    fun authorLandscapeCoverComesFromItsFolder() {
        val app = RuntimeEnvironment.getApplication()
        AppHolder.attach(app)
        val dir = File(app.filesDir, "landscapes/hill")
        dir.mkdirs()
        val photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888)
        File(dir, "photo.jpg").outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val item = LandscapeViewItem("author", "file://" + dir.absolutePath)
        // The info carries an empty manifest under the item's own landscape id.
        item.info = LandscapeInfo(item.landscapeId).apply { manifest = LandscapeManifest() }

        val loader = DalteDexImageLoader()
        var cover: Bitmap? = null
        var delivered = false
        // delivered tells a delivery apart from a null cover; the loop ends on it, and
        // checkNotNull then fails the test on a null bitmap.
        loader.coverSignal.add {
            cover = it
            delivered = true
        }
        loader.loadPhoto(item)
        val deadline = System.currentTimeMillis() + 10_000
        while (!delivered && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertEquals(60, checkNotNull(cover).width)
        assertFalse(loader.loadingState.value)
        loader.dispose()
    }
}
