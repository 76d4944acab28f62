package toast

import android.widget.Toast

/**
 * The toast length of a message.
 */
object ToastDurations {
    fun get(isLong: Boolean): Int = if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
}
