package rs.lib.mp.file

/**
 * Reads single entries of zip archives.
 */
object ArchiveFileReader {
    fun openEntry(file: LocalFile, name: String): Entry = Entry(file, name)

    class Entry(private val file: LocalFile, private val name: String) {
        /**
         * Null when the archive cannot be read or has no such entry.
         */
        fun readText(): String? = ZipFileUtils.readZipEntryBytes(file, name)?.decodeToString()
    }
}
