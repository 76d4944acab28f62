package app.thumbnail

import com.squareup.picasso.Callback
import com.squareup.picasso.RequestCreator

/**
 * The view that shows a requested thumbnail: it is told a load begins, then gets the request to
 * load into it, or just the placeholder to show meanwhile.
 */
interface ThumbnailRequestListener {
    fun beginLoad()

    fun load(request: RequestCreator, callback: Callback)

    fun setPlaceholder(resId: Int)
}
