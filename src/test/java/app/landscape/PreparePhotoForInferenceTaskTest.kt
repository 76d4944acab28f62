/*
 * Checks that a large JPEG photo is shrunk so its longer side matches the requested maximum. A
 * 3000×2000 bitmap is compressed to JPEG bytes and served through a StreamProvider that opens a
 * fresh stream over those bytes on each call. The task runs asynchronously, so the test pumps the
 * main looper until the task finishes. It then reads only the output's bounds and checks them.
 */
package app.landscape

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import core.AppHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import streams.StreamProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PreparePhotoForInferenceTaskTest {
    @Test
    fun largePhotoIsScaledToMaxSize() {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        val photo = Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888)
        val bytes = ByteArrayOutputStream().also { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        val task = PreparePhotoForInferenceTask(object : StreamProvider {
            override fun open(): InputStream = ByteArrayInputStream(bytes)
        }, 1000)
        task.start()
        val deadline = System.currentTimeMillis() + 10_000
        // Idling the paused Robolectric main looper runs any work posted to it, and the short
        // sleep lets background threads progress; the 10 s deadline keeps a stuck task from
        // hanging the test.
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        val jpeg = checkNotNull(task.jpegBytes)
        // inJustDecodeBounds fills outWidth and outHeight without allocating pixels.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, options)
        assertEquals(1000, options.outWidth)
        // 2000 × 1000 / 3000 = 666.67, so the expected 667 means the height is rounded, not
        // truncated.
        assertEquals(667, options.outHeight)
    }
}
