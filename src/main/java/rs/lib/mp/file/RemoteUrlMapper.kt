/*
 * Splits path and URL strings with plain string searches to get a file name, an extension, a
 * parent folder, the path without its query, or the name a URL's download is stored under. Several
 * helpers cut the "?" query first. Both "/" and "\\" count as separators except in
 * getNameAfterSlash and getLocalPath. The nullable helpers return null or false for null input.
 */
package rs.lib.mp.file

object RemoteUrlMapper {
    @JvmStatic
    fun getFileExtension(path: String?): String? {
        if (path == null) return null
        val fileName = getFileNameFromPath(path) ?: return null
        // For "a/b.tar.gz?x=1" the file name is "b.tar.gz", giving "gz". A name with no dot gives
        // null, and "b." gives an empty string.
        val i = fileName.lastIndexOf(".")
        return if (i != -1) {
            fileName.substring(i + 1)
        } else null
    }

    @JvmStatic
    fun getNameAfterSlash(path: String?): String? {
        if (path == null) return null
        var s = path
        // Only "/" counts here and the query is kept, so "a/b?x" gives "b?x".
        val i = s.lastIndexOf("/")
        if (i != -1) {
            s = s.substring(i + 1)
        }
        return s
    }

    @JvmStatic
    fun getParentPath(path: String?): String? {
        if (path == null) return null
        var s = path
        val q = s.indexOf("?")
        if (q != -1) {
            s = s.substring(0, q)
        }
        var j = maxOf(s.lastIndexOf("/"), s.lastIndexOf("\\"))
        // A trailing separator marks a folder. "a/b/" drops the slash and then returns "a"; "b/"
        // drops to "b" and yields null.
        if (j != -1 && j == s.length - 1) {
            /**
             * folder?
             */
            s = s.substring(0, j)
            j = maxOf(s.lastIndexOf("/"), s.lastIndexOf("\\"))
        }
        if (j != -1) {
            return s.substring(0, j)
        }
        return null
    }

    @JvmStatic
    fun isUrl(path: String?): Boolean {
        if (path == null) return false
        return path.indexOf("://") != -1
    }

    /**
     * A local file path as the path part of a file:// URL.
     */
    @JvmStatic
    fun toUrlPath(path: String): String = path.replace('\\', '/')

    @JvmStatic
    fun requireParentPath(path: String): String = getParentPath(path) ?: throw IllegalStateException("Required value was null.")

    fun getFileNameFromPath(p: String?): String? {
        if (p == null) return null
        var s = p
        val q = s.indexOf("?")
        if (q != -1) {
            s = s.substring(0, q)
        }
        val i = s.lastIndexOf("/").coerceAtLeast(s.lastIndexOf("\\"))
        return if (i != -1) {
            s.substring(i + 1)
        } else s
    }

    /**
     * The path with its query cut off.
     */
    @JvmStatic
    fun removeParameters(path: String): String {
        val q = path.indexOf("?")
        return if (q != -1) path.substring(0, q) else path
    }

    /**
     * The name of a URL's file, without the query, that its download is stored under in the
     * download's folder; null when the path is not a URL.
     */
    @JvmStatic
    fun getLocalPath(url: String): String? {
        val i = url.indexOf("://")
        if (i == -1) return null
        val s = removeParameters(url.substring(i + 3))
        val j = s.indexOf("/")
        if (j == -1 || j == s.length - 1) return null
        return s.substring(s.lastIndexOf("/") + 1)
    }
}
