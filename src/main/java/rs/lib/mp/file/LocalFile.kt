package rs.lib.mp.file

import core.AppHolder
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

/**
 * A file or directory on the device's storage; a path starting with "assets://" names a file in
 * the app's assets.
 */
class LocalFile : File {
    /**
     * The path as given: File folds the "//" of "assets://".
     */
    private val givenPath: String

    constructor(path: String) : super(path) {
        givenPath = path
    }

    constructor(parent: String, child: String) : super(parent, child) {
        givenPath = if (parent.startsWith(ASSETS_PREFIX)) {
            parent.removeSuffix("/") + "/" + child.trimStart('/')
        } else {
            getPath()
        }
    }

    fun getFile(): File = this

    /**
     * A directory goes with all it holds, as the callers delete a landscape's folder.
     */
    override fun delete(): Boolean {
        listFiles()?.forEach { it.deleteRecursively() }
        return super.delete()
    }

    /**
     * Null when the file cannot be opened.
     */
    fun openInputStream(): InputStream? {
        return try {
            if (givenPath.startsWith(ASSETS_PREFIX)) {
                AppHolder.getContext().assets.open(givenPath.substring(ASSETS_PREFIX.length))
            } else {
                FileInputStream(this)
            }
        } catch (e: IOException) {
            null
        }
    }

    companion object {
        private const val ASSETS_PREFIX = "assets://"

        val separator: String = File.separator
    }
}
