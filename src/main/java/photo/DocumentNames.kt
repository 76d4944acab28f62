package photo

/**
 * Names of landscape documents in the document storage.
 */
object DocumentNames {
    /**
     * The document name for a landscape name or a url ending in one: its last path segment as a
     * file name; null when there is none.
     */
    fun fromUrl(url: String): String? {
        val name = LandscapeFolders.sanitize(url.substringAfterLast('/'))
        return name.ifEmpty { null }
    }
}
