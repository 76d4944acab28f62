package app.ui.scheme

/**
 * The values a ui scheme must carry: text and background colours and alphas.
 */
object UiScheme {
    private val keys = arrayOf(
        "color", "alpha", "minorColor",
        "backgroundColor", "backgroundAlpha",
        "darkBackgroundColor", "darkBackgroundAlpha",
        "highlightColor"
    )

    fun requiredKeys(): Array<String> = keys
}
