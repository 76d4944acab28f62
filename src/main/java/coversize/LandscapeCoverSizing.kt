package coversize

import android.content.Context
import yo.app.R

/**
 * Sizes of the landscape grids: square thumbnails, as many columns as fit the screen's width.
 */
object LandscapeCoverSizing {
    fun thumbnailSize(context: Context): Int = context.resources.getDimensionPixelSize(R.dimen.landscape_thumbnail_size)

    fun columnCount(context: Context): Int = maxOf(1, context.resources.displayMetrics.widthPixels / thumbnailSize(context))
}
