package file

/**
 * A file system path or an "assets://" path of a file to load.
 */
class FilePath(val path: String) {
    override fun toString(): String = path
}
