/*
 * Exposes the app's colour resource ids as static fields for Java callers.
 */
package theme

import yo.app.R

/**
 * The app's colour resources
 */
object Palette {
    @JvmField
    val ACCENT = R.color.accent

    @JvmField
    val header_link_tint = R.color.header_link_tint

    @JvmField
    val overflowIconTint = R.color.overflow_icon_tint

    @JvmField
    val progress_background = R.color.progress_background
}
