/*
 * Checks ThumbnailLoader2 through a subclass that exposes requestThumbnail with 0 as its first
 * argument and a listener that records its calls. Two bundled asset thumbnails are requested, and
 * the test finishes their Picasso callbacks by hand: two successes on the first leave the queue
 * counter at zero, and an error on the second raises it to one.
 */
package app.thumbnail

import android.app.Application
import android.os.Looper
import app.landscape.ui.LandscapeViewItem
import com.squareup.picasso.Callback
import com.squareup.picasso.RequestCreator
import geom.Vector2
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ThumbnailLoader2Test {
    private class Loader : ThumbnailLoader2(RuntimeEnvironment.getApplication()) {
        fun request(item: LandscapeViewItem, listener: ThumbnailRequestListener) = requestThumbnail(0, item, listener)
    }

    @Test
    fun bundledThumbnailsLoadThroughPicassoAndTheSecondDownloadQueuesACacheRelease() {
        // The manifest's PicassoProvider starts on first use of its authority here.
        RuntimeEnvironment.getApplication().contentResolver.acquireContentProviderClient("yo.app.com.squareup.picasso")
        val loader = Loader()
        loader.thumbnailSize = Vector2(96f, 96f)
        val calls = ArrayList<String>()
        val callbacks = ArrayList<Callback>()
        val listener = object : ThumbnailRequestListener {
            override fun beginLoad() {
                calls.add("begin")
            }

            override fun load(request: RequestCreator, callback: Callback) {
                calls.add("load")
                callbacks.add(callback)
            }

            override fun setPlaceholder(resId: Int) {
                calls.add("placeholder")
            }
        }
        var queued = 0
        // queued goes up each time the block registered on the loader's queue runs.
        loader.queue.add { queued++ }

        for (id in listOf("a", "b")) {
            loader.request(LandscapeViewItem("c", id).apply { thumbnailUrl = "assets://landscape/$id.jpg" }, listener)
        }
        callbacks[0].onSuccess()
        callbacks[0].onSuccess()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, queued)
        callbacks[1].onError(Exception("gone"))
        shadowOf(Looper.getMainLooper()).idle()

        // Neither asset request sets a placeholder: each only begins and loads.
        assertEquals(listOf("begin", "load", "begin", "load"), calls)
        assertEquals(1, queued)
    }
}
