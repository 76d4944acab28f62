package formatting

/**
 * The text that shows a web address: without its scheme, "www." and closing slash.
 */
object UrlTextFormatter {
    fun format(url: String): String = url.substringAfter("://").removePrefix("www.").removeSuffix("/")
}
