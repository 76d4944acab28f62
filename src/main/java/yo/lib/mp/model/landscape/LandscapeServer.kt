package yo.lib.mp.model.landscape

import core.AppHolder
import rs.lib.mp.file.FileDownloadClientTask
import rs.lib.mp.file.LocalFile
import yo.lib.mp.model.YoModel
import java.io.File

/**
 * The landscape server, the "landscape" host under YoModel's root domain. A photo landscape's id
 * is its page URL, "http://landscape.<root domain>/l/<short id>"; its files and its cache folder
 * are found from the short id.
 */
object LandscapeServer {
    private val LANDSCAPE_URL_REGEX = Regex("^https?://landscape\\.[^/]+/l/([^/?#]+)")

    private var defaultParams: Map<String, String?> = emptyMap()

    @JvmStatic
    val URL: String get() = "http://landscape." + YoModel.rootDomain

    @JvmStatic
    val LANDSCAPE_BASE_URL: String get() = "$URL/l"

    @JvmStatic
    val RANDOMISE_LANDSCAPE_SCRIPT_URL: String get() = "$URL/api/random"

    /**
     * Params added to the landscape server's script requests, as the weather server gets them.
     */
    @JvmStatic
    fun setDefaultParams(params: Map<String, String?>) {
        defaultParams = params
    }

    @JvmStatic
    fun addBaseParams(url: String): String {
        val b = StringBuilder(url)
        var separator = if (url.contains('?')) '&' else '?'
        for ((name, value) in defaultParams) {
            b.append(separator).append(name)
            if (value != null) b.append('=').append(value)
            separator = '&'
        }
        return b.toString()
    }

    @JvmStatic
    fun isLandscapeUrl(id: String?): Boolean = id != null && LANDSCAPE_URL_REGEX.containsMatchIn(id)

    /**
     * The short id of a photo landscape id; throws for other ids.
     */
    @JvmStatic
    fun parseShortId(id: String): String = checkNotNull(getShortId(id)) { "Not a landscape url: $id" }

    /**
     * The short id of a photo landscape id; null for other ids.
     */
    @JvmStatic
    fun getShortId(id: String?): String? {
        if (id == null) return null
        return LANDSCAPE_URL_REGEX.find(id)?.groupValues?.get(1)
    }

    @JvmStatic
    fun resolvePhotoLandscapeId(shortId: String): String = "$LANDSCAPE_BASE_URL/$shortId"

    @JvmStatic
    fun resolvePhotoFileUrl(shortId: String, fileName: String): String = "$LANDSCAPE_BASE_URL/$shortId/$fileName"

    @JvmStatic
    fun resolvePhotoThumbnailUrl(landscapeIdOrShortId: String): String {
        val shortId = getShortId(landscapeIdOrShortId) ?: landscapeIdOrShortId
        return resolvePhotoFileUrl(shortId, "thumbnail.jpg")
    }

    @JvmStatic
    fun createFileDownloadUri(landscapeId: String, fileName: String): String = resolvePhotoFileUrl(parseShortId(landscapeId), fileName)

    /**
     * The cover of a built-in landscape for the landscape cards.
     */
    @JvmStatic
    fun createNativeDalteDexDownloadUri(shortId: String): String = "$URL/native/$shortId/cover.jpg"

    /**
     * Downloaded landscapes are kept under the app's cache folder.
     */
    @JvmStatic
    fun getCachePath(): String = File(AppHolder.context.cacheDir, "landscapes").path

    @JvmStatic
    fun resolveCachePath(shortId: String): String = getCachePath() + "/" + shortId

    @JvmStatic
    fun getLandscapeDirForRemoteLandscape(landscapeId: String): String = resolveCachePath(parseShortId(landscapeId))

    /**
     * Downloads a file of the landscape into its cache folder.
     */
    @JvmStatic
    fun createFileDownloadTask(landscapeId: String, fileName: String): FileDownloadClientTask {
        val shortId = parseShortId(landscapeId)
        return FileDownloadClientTask(resolvePhotoFileUrl(shortId, fileName), LocalFile(resolveCachePath(shortId)))
    }
}
