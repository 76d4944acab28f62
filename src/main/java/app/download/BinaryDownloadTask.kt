/*
 * Adds byte-array and ByteProcessor result slots to BaseHttpTask.
 */
package app.download

abstract class BinaryDownloadTask(url: String) : BaseHttpTask(url) {
    var bytes: ByteArray? = null
    var data: ByteProcessor? = null
}
