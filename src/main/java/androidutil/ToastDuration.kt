package androidutil

import android.widget.Toast

/**
 * The toast length that suits a duration in milliseconds.
 */
object ToastDuration {
    fun of(duration: Int): Int = if (duration > 2000) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
}
