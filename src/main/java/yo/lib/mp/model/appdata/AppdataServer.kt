package yo.lib.mp.model.appdata

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * The server of the app's extra files (landscape textures, water, sounds), the "appdata" host
 * under YoModel's root domain. A file at SERVER_URL/<path> is kept on the device under
 * appdata/<path>.
 */
object AppdataServer {
    @JvmStatic
    val SERVER_URL: String get() = "http://appdata." + YoModel.rootDomain

    @JvmStatic
    val LANDSCAPE_ROOT_URL: String get() = "$SERVER_URL/landscape"

    /**
     * The path under appdata of a landscape resource given by its path below the landscape root.
     */
    @JvmStatic
    fun buildRelativePathForLandscapeResource(path: String): String = "landscape/$path"

    /**
     * The folder of a native landscape below the landscape root: its short id ("village" for
     * "com.yowindow.village").
     */
    @JvmStatic
    fun resolveNativeLandscapePath(landscapeId: String): String = NativeLandscapeIds.findShortId(landscapeId)
}
