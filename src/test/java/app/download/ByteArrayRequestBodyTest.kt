/*
 * Writes a 5000-byte photo part through ByteArrayRequestBody into an Okio buffer, with a
 * PhotoUploadCallback as its listener, and checks that the task's totalLength, taken here as the
 * upload time, lies between 0 and 60,000.
 */
package app.download

import android.app.Application
import core.AppHolder
import kotlin.jvm.internal.Ref
import okhttp3.MediaType.Companion.toMediaType
import okio.Buffer
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ByteArrayRequestBodyTest {
    @Before
    fun attach() {
        AppHolder.attach(RuntimeEnvironment.getApplication())
    }

    @Test
    fun aPhotoPartsUploadTimeRunsFromItsStartToItsFinish() {
        val part = UploadTask.FilePart("photo.jpg", "image/jpeg", ByteArray(5000))
        val task = MultipartUploadTask("http://localhost/")
        val listener = MultipartUploadTask.PhotoUploadCallback(part, Ref.LongRef(), task)
        // The body is written into an in-memory Buffer, so no request is sent to the URL.
        ByteArrayRequestBody(part.data, listener, "image/jpeg".toMediaType()).writeTo(Buffer())

        assertTrue("upload time ${task.totalLength}", task.totalLength in 0..60_000)
    }
}
