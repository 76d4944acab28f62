/*
 * Holds an upload payload: raw bytes or ordered named parts such as FilePart, plus totalLength.
 */
package app.download

abstract class UploadTask(url: String) : BaseHttpTask(url) {

    class FilePart(val fileName: String, val contentType: String, val data: ByteArray)

    var data: ByteArray? = null
    val files: MutableMap<String, Any> = LinkedHashMap()
    var totalLength: Long = -1


}
