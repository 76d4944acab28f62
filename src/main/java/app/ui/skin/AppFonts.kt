package app.ui.skin

/**
 * The typeface families the app's skin draws its text in.
 */
object AppFonts {
    fun getTextFont(): String = "sans-serif"

    fun getHeadlineFont(): String = "sans-serif-medium"
}
