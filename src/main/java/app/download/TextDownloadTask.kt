package app.download

/**
 * The text field stays null until a download fills them.
 */
abstract class TextDownloadTask(url: String) : BaseHttpTask(url) {
    var text: String? = null
}
