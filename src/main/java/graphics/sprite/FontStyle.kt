package graphics.sprite

/**
 * Holds a font's properties that need to be used together
 * to render the font.
 */
class FontStyle(val fontName: String, val fontSize: Int) {
    val size: Int
        get() = fontSize

    /**
     * Renderer keys its caches by instance, because equals is not overridden.
     */
    var typefaceName: String? = null

    /**
     * The style's name in the skin, such as "small" or "large".
     */
    var name: String? = null

    companion object {}
}
