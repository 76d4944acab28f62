/*
 * Fetches a landscape item's thumbnail through Picasso, resized to the last size given to setSize
 * and center-cropped. Every outcome, a bitmap or null, goes out through onBitmapReady.
 */
package preview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import app.landscape.ui.LandscapeViewItem
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.pixi.Size

/**
 * Loads a landscape's thumbnail at a given size; [onBitmapReady] gets the bitmap, or null when
 * there is none.
 */
class LandscapeThumbnailLoader(private val context: Context) {
    val onBitmapReady = MotionSignal<Bitmap?>()
    private var size = Size()

    /**
     * Each loader has one target, so a new load replaces the pending request and dispose can
     * cancel it by this object.
     */
    private val target = object : Target {
        override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
            onBitmapReady.dispatch(bitmap)
        }

        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
            onBitmapReady.dispatch(null)
        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) = Unit
    }

    fun setSize(size: Size) {
        this.size = size
    }

    fun load(item: LandscapeViewItem) {
        val url = item.thumbnailUrl
        // An item with no URL has no thumbnail, and null is reported at once.
        if (url == null) {
            onBitmapReady.dispatch(null)
            return
        }
        Picasso.get().load(url).resize(size.width.toInt(), size.height.toInt()).centerCrop().into(target)
    }

    /**
     * Cancels the pending request and drops every listener, so nothing is dispatched after
     * disposal.
     */
    fun dispose() {
        Picasso.get().cancelRequest(target)
        onBitmapReady.removeAll()
    }
}
