package rs.lib.mp.file

import java.io.File

object FileFinder {
    /**
     * The entry of [dir] named [name], or null when there is none or [dir] cannot be listed.
     */
    @JvmStatic
    fun findChild(dir: File, name: String): File? = dir.listFiles()?.firstOrNull { it.name == name }
}
