/*
 * Returns a drawable for a resource id, tinted with the given colour.
 */
package utils

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

object DrawableUtil {
    fun getTintedDrawable(context: Context, resId: Int, color: Int): Drawable {
        // mutate keeps the tint off other drawables that share this resource's state; a missing
        // resource throws IllegalStateException from checkNotNull.
        val drawable = DrawableCompat.wrap(checkNotNull(ContextCompat.getDrawable(context, resId)).mutate())
        DrawableCompat.setTint(drawable, color)
        return drawable
    }
}
