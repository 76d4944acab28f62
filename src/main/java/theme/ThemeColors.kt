package theme

import android.content.Context

object ThemeColors {
    class Resolved(@JvmField val value: Int)

    /**
     * The colour of the first of [attrs] in the theme [themeResId]
     */
    @JvmStatic
    fun resolve(context: Context, themeResId: Int, attrs: IntArray): Resolved {
        val a = context.obtainStyledAttributes(themeResId, attrs)
        try {
            return Resolved(a.getColor(0, 0))
        } finally {
            a.recycle()
        }
    }
}
