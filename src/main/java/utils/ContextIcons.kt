package utils

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

/**
 * Icons from the app's drawables, tinted for the menus.
 */
object ContextIcons {
    /**
     * The drawable [resId] tinted with the colour resource [colorRes].
     */
    @JvmStatic
    fun tint(context: Context, resId: Int, colorRes: Int): Drawable {
        val drawable = checkNotNull(ContextCompat.getDrawable(context, resId)).mutate()
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, colorRes))
        return drawable
    }
}
