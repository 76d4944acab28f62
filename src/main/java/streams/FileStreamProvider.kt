/*
 * Each open reads the file anew; a missing file throws FileNotFoundException.
 */
package streams

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

class FileStreamProvider(private val file: File) : StreamProvider {
    override fun open(): InputStream = FileInputStream(file)
}
