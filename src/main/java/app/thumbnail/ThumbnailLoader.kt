/*
 * Fills list image views with landscape thumbnails. It hands requestThumbnail a listener that
 * clears the view when a load begins, loads the Picasso request into the view with its callback,
 * or shows a placeholder resource.
 */
package app.thumbnail

import android.content.Context
import android.widget.ImageView
import app.landscape.ui.LandscapeViewItem
import com.squareup.picasso.Callback
import com.squareup.picasso.RequestCreator

/**
 * Loads landscape thumbnails into the image views of a list.
 */
class ThumbnailLoader(context: Context) : ThumbnailLoader2(context) {
    fun loadThumbnail(index: Int, item: LandscapeViewItem, view: ImageView) {
        requestThumbnail(index, item, object : ThumbnailRequestListener {
            override fun beginLoad() {
                // Clearing first keeps an earlier picture off the view while this one loads.
                view.setImageDrawable(null)
            }

            override fun load(request: RequestCreator, callback: Callback) {
                request.into(view, callback)
            }

            override fun setPlaceholder(resId: Int) {
                view.setImageResource(resId)
            }
        })
    }
}
