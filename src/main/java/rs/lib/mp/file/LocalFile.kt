package rs.lib.mp.file

import java.io.File

/**
 * A file or directory on the device's storage.
 */
class LocalFile : File {
    constructor(path: String) : super(path)

    constructor(parent: String, child: String) : super(parent, child)

    companion object {
        val separator: String = File.separator
    }
}
