/*
 * Holds a download's URL together with its local directory.
 */
package rs.lib.mp.file

class FileSource(url: String, dir: LocalFile) {
    val url = url
    val dir = dir
}
