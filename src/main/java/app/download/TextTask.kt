/*
 * Base for HTTP tasks that carry a text body; contentType is always application/json.
 */
package app.download

abstract class TextTask(
    url: String,
    val text: String
) : BaseHttpTask(url) {
    var mediaType: String? = null
    val contentType: String = "application/json"
}
