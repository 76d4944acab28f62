package landscapeintent

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.thumbnail.PhotoFileLoader
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Opens a landscape in the app's main screen, which takes landscape urls as views.
 */
object LandscapeIntents {
    /**
     * A landscape to open, with the maker of its thumbnail file.
     */
    class Request(val context: Context, val info: LandscapeInfo, val thumbnailFactory: (Uri, Int, Int, LandscapeInfo, String) -> PhotoFileLoader)

    fun createRequest(context: Context, info: LandscapeInfo, thumbnailFactory: (Uri, Int, Int, LandscapeInfo, String) -> PhotoFileLoader): Request =
        Request(context, info, thumbnailFactory)

    fun createIntent(request: Request): Intent {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(request.info.id))
        intent.setPackage(request.context.packageName)
        return intent
    }
}
